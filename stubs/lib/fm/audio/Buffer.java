// Stand-in for the Frozen Mountain audio capture module (fm.audio, commercial, not published): one captured PCM chunk.
package fm.audio;

public class Buffer {
    private byte[] data;
    private int index;
    private int length;
    private boolean resetTimestamp;

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setResetTimestamp(boolean resetTimestamp) {
        this.resetTimestamp = resetTimestamp;
    }
}
