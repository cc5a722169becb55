// Stand-in for the IceLink 2 SDK (fm.icelink, Frozen Mountain, commercial, not published): the arguments of a received RTP packet (never raised: no media flows).
package fm.icelink;

public class LinkReceiveRTPArgs extends BaseLinkArgs {
    private final Stream stream;
    private final int streamIndex;
    private final RTPPacket packet;

    LinkReceiveRTPArgs(Link link, Stream stream, int streamIndex, RTPPacket packet) {
        super(link);
        this.stream = stream;
        this.streamIndex = streamIndex;
        this.packet = packet;
    }

    public Stream getStream() {
        return stream;
    }

    public int getStreamIndex() {
        return streamIndex;
    }

    public RTPPacket getPacket() {
        return packet;
    }
}
