// Stand-in for the IceLink 2 WebRTC extension (fm.icelink.webrtc, Frozen Mountain, commercial, not published): the local camera/microphone stream (no device is opened).
package fm.icelink.webrtc;

public class LocalMediaStream extends MediaStream {
    /** Switches to the next camera; with no camera open there is nothing to switch. */
    public void useNextVideoDevice() {
    }
}
