// Stand-in for the IceLink 2 WebRTC extension (fm.icelink.webrtc, Frozen Mountain, commercial, not published): a registered data-channel codec and its factory.
package fm.icelink.webrtc;

import fm.icelink.Conference;
import fm.icelink.Link;

public abstract class DataChannelRegistration {
    private final String key;

    protected DataChannelRegistration(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public abstract DataChannelCodec createCodec(CodecUsage usage, Conference conference, Link link, String peerId, Object peerState);
}
