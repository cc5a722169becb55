/*
 * Holds an RTP packet with its stream format and the timestamp at which it becomes due. isReady
 * reports whether a given time has reached that due timestamp.
 */
package fm.icelink.webrtc;

import fm.icelink.RTPPacket;
import fm.icelink.StreamFormat;

class RemoteRenderDelayedPacket
{
	private StreamFormat _format;
    private RTPPacket _packet;
    private long _timestamp;

    public RemoteRenderDelayedPacket(RTPPacket packet, StreamFormat format, long timestamp) {
        setPacket(packet);
        setFormat(format);
        setTimestamp(timestamp);
    }

    public StreamFormat getFormat() { return _format; }

    public RTPPacket getPacket() { return _packet; }

    public long getTimestamp() { return _timestamp; }

    /**
     * Ready once the given time reaches the stored one, e.g. due 1000 is ready at 1000 but not at
     * 999.
     */
    public boolean isReady(long nowTimestamp) { return getTimestamp() <= nowTimestamp; }

    public void setFormat(StreamFormat format) { _format = format; }

    public void setPacket(RTPPacket packet) { _packet = packet; }

    public void setTimestamp(long timestamp) { _timestamp = timestamp; }
}
