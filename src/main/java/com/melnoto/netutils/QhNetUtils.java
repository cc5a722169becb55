/*
 * Reports whether the active network is connected. A null context, a missing ConnectivityManager
 * or no active network all give false.
 */
package com.melnoto.netutils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class QhNetUtils {
    /**
     * True when the active network is connected.
     */
    public static boolean IsNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
