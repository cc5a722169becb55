/*
 * No-argument callback that posts ConnectToLiveClassRunnable to the activity's UI thread.
 */
package com.talrara.classroom

class ConnectToLiveClassCallback(val activity: HqTeacherClassCoachActivity) : () -> Unit {
    override fun invoke() {
        activity.runOnUiThread(ConnectToLiveClassRunnable(this))
    }
}
