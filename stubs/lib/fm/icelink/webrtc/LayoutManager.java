// Stand-in for the IceLink 2 WebRTC extension (fm.icelink.webrtc, Frozen Mountain, commercial, not published): lays out the remote video views in a container.
package fm.icelink.webrtc;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

public class LayoutManager {
    private final ViewGroup container;
    private final HashMap<String, View> remoteViews = new HashMap<String, View>();

    public LayoutManager(ViewGroup container) {
        this.container = container;
    }

    public void addRemoteVideoControl(final String peerId, final View view) {
        runOnMain(new Runnable() {
            public void run() {
                removeView(remoteViews.remove(peerId));
                if (view != null) {
                    removeView(view);
                    remoteViews.put(peerId, view);
                    container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }
        });
    }

    public void removeRemoteVideoControl(final String peerId) {
        runOnMain(new Runnable() {
            public void run() {
                removeView(remoteViews.remove(peerId));
            }
        });
    }

    public void removeRemoteVideoControls() {
        runOnMain(new Runnable() {
            public void run() {
                for (View v : remoteViews.values()) removeView(v);
                remoteViews.clear();
            }
        });
    }

    private static void removeView(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private static void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else new Handler(Looper.getMainLooper()).post(r);
    }
}
