// Stand-in for the IceLink 2 SDK (fm.icelink, Frozen Mountain, commercial, not published): an RTCP packet.
package fm.icelink;

public class RTCPPacket {
}
