// Stand-in for the IceLink 2 WebRTC extension (fm.icelink.webrtc, Frozen Mountain, commercial, not published): what a codec instance is made for.
package fm.icelink.webrtc;

public enum CodecUsage {
    Encoder, Decoder, Packetizer, Depacketizer
}
