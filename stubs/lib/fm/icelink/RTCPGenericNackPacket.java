// Stand-in for the IceLink 2 SDK (fm.icelink, Frozen Mountain, commercial, not published): an RTCP generic NACK feedback packet.
package fm.icelink;

import java.util.ArrayList;

public class RTCPGenericNackPacket extends RTCPPacket {
    private final ArrayList<RTCPFbGenericNack> genericNacks = new ArrayList<RTCPFbGenericNack>();

    public void addGenericNACK(RTCPFbGenericNack nack) {
        genericNacks.add(nack);
    }
}
