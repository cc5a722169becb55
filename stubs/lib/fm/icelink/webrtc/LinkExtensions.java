// Stand-in for the IceLink 2 WebRTC extension (fm.icelink.webrtc, Frozen Mountain, commercial, not published): per-link remote stream and remote video view (a blank View; no video is decoded).
package fm.icelink.webrtc;

import android.view.View;

import fm.icelink.Link;

import java.util.Map;
import java.util.WeakHashMap;

public class LinkExtensions {
    private static final Map<Link, MediaStream> remoteStreams = new WeakHashMap<Link, MediaStream>();
    private static final Map<Link, View> remoteVideoControls = new WeakHashMap<Link, View>();

    public static synchronized MediaStream getRemoteStream(Link link) {
        MediaStream stream = remoteStreams.get(link);
        if (stream == null) {
            stream = new MediaStream();
            remoteStreams.put(link, stream);
        }
        return stream;
    }

    /** A blank View for the peer's video, or null while DefaultProviders has no context. */
    public static synchronized Object getRemoteVideoControl(Link link) {
        View view = remoteVideoControls.get(link);
        if (view == null && DefaultProviders.getAndroidContext() != null) {
            view = new View(DefaultProviders.getAndroidContext());
            remoteVideoControls.put(link, view);
        }
        return view;
    }
}
