// Stand-in for the IceLink 2 SDK (fm.icelink, Frozen Mountain, commercial, not published): an RTP packet.
package fm.icelink;

public class RTPPacket {
    private int sequenceNumber;
    private long timestamp;
    private byte payloadType;

    public RTPPacket(int sequenceNumber, long timestamp, byte payloadType) {
        this.sequenceNumber = sequenceNumber;
        this.timestamp = timestamp;
        this.payloadType = payloadType;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public byte getPayloadType() {
        return payloadType;
    }

    /** Signed distance from b to a on the 16-bit sequence-number circle. */
    public static int getSequenceNumberDelta(int a, int b) {
        return (short) (a - b);
    }
}
