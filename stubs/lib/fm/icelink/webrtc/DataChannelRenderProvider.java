// Stand-in for the IceLink 2 WebRTC extension (fm.icelink.webrtc, Frozen Mountain, commercial, not published): the sink of data-channel frames.
package fm.icelink.webrtc;

public abstract class DataChannelRenderProvider {
    public abstract void initialize(DataChannelRenderInitializeArgs e);

    public abstract int render(DataChannelBuffer frame);

    public abstract void destroy();
}
