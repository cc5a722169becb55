// Stand-in for the IceLink 2 WebRTC extension (fm.icelink.webrtc, Frozen Mountain, commercial, not published): the video stream of a conference and its codec registry.
package fm.icelink.webrtc;

import fm.EmptyFunction;
import fm.icelink.Stream;
import fm.icelink.StreamType;

public class VideoStream extends Stream {
    public VideoStream(LocalMediaStream localStream) {
        super(StreamType.Video);
    }

    /** Codecs are inert: the factory is accepted and never called. */
    public static void registerCodec(String encodingName, EmptyFunction<VideoCodec> createCodec, boolean preferred) {
    }
}
