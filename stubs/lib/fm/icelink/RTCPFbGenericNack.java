// Stand-in for the IceLink 2 SDK (fm.icelink, Frozen Mountain, commercial, not published): one generic NACK entry (packet id and lost-packet bitmask).
package fm.icelink;

public class RTCPFbGenericNack {
    private int packetId;
    private int lostPacketBitmask;

    public void setPacketId(int packetId) {
        this.packetId = packetId;
    }

    /** plus runs from 1 to 16: bit plus-1 flags packet id + plus as lost. */
    public void setLostPacketIdPlus(int plus, boolean lost) {
        if (lost) lostPacketBitmask |= 1 << (plus - 1);
        else lostPacketBitmask &= ~(1 << (plus - 1));
    }
}
