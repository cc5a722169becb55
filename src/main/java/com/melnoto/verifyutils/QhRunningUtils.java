/*
 * Decides whether the app is in the background by scanning the running processes for a foreground
 * one that hosts this package.
 */
package com.melnoto.verifyutils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class QhRunningUtils {
    /**
     * True when none of this app's processes runs in the foreground.
     */
    public static boolean isAppRunInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am != null ? am.getRunningAppProcesses() : null;
        // When no process list can be had, the app is treated as being in the background.
        if (processes == null) {
            return true;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                // One process can host several packages, so each one is compared with this app's
                // package name.
                for (String pkg : process.pkgList) {
                    if (pkg.equals(context.getPackageName())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
