// Stand-in for the VP8 video codec of the IceLink 2 examples (avp8, JNI, not published): inert, no video is encoded.
package avp8;

import fm.icelink.webrtc.VideoCodec;

public class Vp8Codec extends VideoCodec {
}
