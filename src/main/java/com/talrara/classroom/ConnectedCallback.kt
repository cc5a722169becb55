/*
 * No-argument callback that posts ConnectedRunnable to the activity's UI thread.
 */
package com.talrara.classroom

class ConnectedCallback(val activity: HqTeacherClassCoachActivity) : () -> Unit {
    override fun invoke() {
        activity.runOnUiThread(ConnectedRunnable(this))
    }
}
