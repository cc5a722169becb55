// Stand-in for the IceLink 2 WebRTC extension (fm.icelink.webrtc, Frozen Mountain, commercial, not published): a local or remote media stream; it keeps the audio mute flag, no media flows.
package fm.icelink.webrtc;

public class MediaStream {
    private boolean audioMuted;

    public boolean getAudioIsMuted() {
        return audioMuted;
    }

    public void muteAudio() {
        audioMuted = true;
    }

    public void unmuteAudio() {
        audioMuted = false;
    }

    /** The video calls have nothing to act on: no video flows. */
    public void muteVideo() {
    }

    public void unmuteVideo() {
    }

    public void pauseVideo() {
    }

    public void resumeVideo() {
    }
}
