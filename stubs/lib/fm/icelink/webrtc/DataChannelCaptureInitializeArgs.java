// Stand-in for the IceLink 2 WebRTC extension (fm.icelink.webrtc, Frozen Mountain, commercial, not published): the arguments of DataChannelCaptureProvider.initialize.
package fm.icelink.webrtc;

public class DataChannelCaptureInitializeArgs {
}
