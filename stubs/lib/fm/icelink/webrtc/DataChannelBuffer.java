// Stand-in for the IceLink 2 WebRTC extension (fm.icelink.webrtc, Frozen Mountain, commercial, not published): one data-channel frame.
package fm.icelink.webrtc;

public class DataChannelBuffer {
    private final byte[] data;

    public DataChannelBuffer(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
