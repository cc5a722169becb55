// Stand-in for the IceLink 2 WebRTC extension (fm.icelink.webrtc, Frozen Mountain, commercial, not published): one data-channel frame.
package fm.icelink.webrtc;

public class DataChannelBuffer {
}
