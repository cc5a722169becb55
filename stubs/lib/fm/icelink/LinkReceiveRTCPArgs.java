// Stand-in for the IceLink 2 SDK (fm.icelink, Frozen Mountain, commercial, not published): the arguments of received RTCP packets (never raised: no media flows).
package fm.icelink;

public class LinkReceiveRTCPArgs extends BaseLinkArgs {
    private final Stream stream;
    private final RTCPPacket[] packets;

    LinkReceiveRTCPArgs(Link link, Stream stream, RTCPPacket[] packets) {
        super(link);
        this.stream = stream;
        this.packets = packets;
    }

    public Stream getStream() {
        return stream;
    }

    public RTCPPacket[] getPackets() {
        return packets;
    }
}
