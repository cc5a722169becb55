/*
 * No-argument callback that posts ConnectStatusLostRunnable to the activity's UI thread.
 */
package com.talrara.classroom

class ConnectStatusLostCallback(val activity: HqTeacherClassCoachActivity) : () -> Unit {
    override fun invoke() {
        activity.runOnUiThread(ConnectStatusLostRunnable(this))
    }
}
