/*
 * Moves the disconnected-status update onto the UI thread via DisconnectedStatusRunnable.
 */
package com.talrara.classroom

class DisconnectedStatusAction(val activity: HqTeacherClassLiveActivity) : () -> Unit {
    override fun invoke() {
        activity.runOnUiThread(DisconnectedStatusRunnable(this))
    }
}
