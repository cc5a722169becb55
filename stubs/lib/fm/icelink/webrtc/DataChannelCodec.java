// Stand-in for the IceLink 2 WebRTC extension (fm.icelink.webrtc, Frozen Mountain, commercial, not published): the base of data-channel codecs: encode/decode and RTP (de)packetization.
package fm.icelink.webrtc;

import fm.icelink.RTCPPacket;
import fm.icelink.RTPPacket;

public abstract class DataChannelCodec {
    private final String encodingName;
    private final int payloadType;

    protected DataChannelCodec(String encodingName, int payloadType) {
        this.encodingName = encodingName;
        this.payloadType = payloadType;
    }

    public String getEncodingName() {
        return encodingName;
    }

    public int getPayloadType() {
        return payloadType;
    }

    public String getKey() {
        return encodingName + "/" + payloadType;
    }

    /** Bytes each packet carries beyond the frame data. */
    public int getExtraByteCount() {
        return 0;
    }

    public void processRTCP(RTCPPacket[] packets) {
    }

    public abstract byte[] encodeInternal(DataChannelBuffer frame);

    public abstract DataChannelBuffer decodeInternal(byte[] encodedFrame, RTPPacket packet);

    public abstract RTPPacket[] packetize(byte[] encodedFrame, DataChannelBuffer frame);

    public abstract byte[] depacketize(RTPPacket packet);

    public void destroyInternal() {
    }
}
