/*
 * Runs ShowDocControlRunnable on the UI thread, which then calls startLive.
 */
package com.talrara.classroom

class ShowDocControlAction(val activity: HqTeacherClassLiveActivity) : () -> Unit {
    override fun invoke() {
        activity.runOnUiThread(ShowDocControlRunnable(this))
    }
}
