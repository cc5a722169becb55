// Stand-in for the Opus audio codec of the IceLink 2 examples (aopus, JNI, not published): inert, no audio is encoded.
package aopus;

import fm.icelink.webrtc.AudioCodec;

public class OpusCodec extends AudioCodec {
    public OpusCodec() {
    }

    public OpusCodec(OpusEchoCanceller echoCanceller) {
    }
}
