// Stand-in for the IceLink 2 WebRTC extension (fm.icelink.webrtc, Frozen Mountain, commercial, not published): the source of data-channel frames; subclasses raise each frame to the registered handlers.
package fm.icelink.webrtc;

import fm.SingleAction;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class DataChannelCaptureProvider {
    private final List<SingleAction<DataChannelBuffer>> onFrame = new CopyOnWriteArrayList<SingleAction<DataChannelBuffer>>();

    public abstract void initialize(DataChannelCaptureInitializeArgs e);

    public abstract void start();

    public abstract void stop();

    public abstract void destroy();

    public abstract String getLabel();

    public void addOnFrame(SingleAction<DataChannelBuffer> value) {
        onFrame.add(value);
    }

    protected void raiseFrame(DataChannelBuffer frame) {
        for (SingleAction<DataChannelBuffer> a : onFrame) a.invoke(frame);
    }
}
