// Stand-in for LocalMedia of the IceLink 2 Android conference example (not in the tree): local stream and layout manager; no device is opened.
package fm.android.conference.webrtc;

import android.view.ViewGroup;

import fm.SingleAction;
import fm.icelink.webrtc.LayoutManager;
import fm.icelink.webrtc.LocalMediaStream;

public class LocalMedia {
    private final boolean video;
    private LocalMediaStream localMediaStream;
    private LayoutManager layoutManager;

    public LocalMedia(boolean audio, boolean video) {
        this.video = video;
    }

    public boolean hasVideo() {
        return video;
    }

    public LocalMediaStream getLocalMediaStream() {
        return localMediaStream;
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    /** Starts the local stream and lays out video in container; callback gets null on success. */
    public void start(ViewGroup container, SingleAction<String> callback) {
        localMediaStream = new LocalMediaStream();
        if (container != null) {
            layoutManager = new LayoutManager(container);
        }
        callback.invoke(null);
    }

    /** Starts the local stream without a view. */
    public void startvoice(SingleAction<String> callback) {
        localMediaStream = new LocalMediaStream();
        callback.invoke(null);
    }

    public void stop(SingleAction<String> callback) {
        if (layoutManager != null) {
            layoutManager.removeRemoteVideoControls();
            layoutManager = null;
        }
        localMediaStream = null;
        callback.invoke(null);
    }
}
