// Stand-in for the IceLink 2 WebRTC extension (fm.icelink.webrtc, Frozen Mountain, commercial, not published): the base of audio codecs.
package fm.icelink.webrtc;

public abstract class AudioCodec {
}
