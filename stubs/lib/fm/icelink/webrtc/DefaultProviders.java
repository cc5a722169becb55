// Stand-in for the IceLink 2 WebRTC extension (fm.icelink.webrtc, Frozen Mountain, commercial, not published): holds the Android context the media providers use.
package fm.icelink.webrtc;

import android.content.Context;

public class DefaultProviders {
    private static Context androidContext;

    public static void setAndroidContext(Context context) {
        androidContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context getAndroidContext() {
        return androidContext;
    }
}
