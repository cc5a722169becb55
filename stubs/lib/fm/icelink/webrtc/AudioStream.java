// Stand-in for the IceLink 2 WebRTC extension (fm.icelink.webrtc, Frozen Mountain, commercial, not published): the audio stream of a conference and its codec registry.
package fm.icelink.webrtc;

import fm.EmptyFunction;
import fm.icelink.Stream;
import fm.icelink.StreamType;

public class AudioStream extends Stream {
    public AudioStream(LocalMediaStream localStream) {
        super(StreamType.Audio);
    }

    /** Codecs are inert: the factory is accepted and never called. */
    public static void registerCodec(String encodingName, int clockRate, int channels, EmptyFunction<AudioCodec> createCodec, boolean preferred) {
    }
}
