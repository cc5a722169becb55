/*
 * Hops to the UI thread and runs ConnectLiveRoomRunnable there.
 */
package com.talrara.classroom

class ConnectToLiveClassAction(val activity: HqTeacherClassLiveActivity) : () -> Unit {
    override fun invoke() {
        activity.runOnUiThread(ConnectLiveRoomRunnable(this))
    }
}
