/*
 * Shows a connecting message and asks the coach fragment to connect using the room's stroke URL
 * and port.
 */
package com.talrara.classroom

class ConnectToLiveClassRunnable(val callback: ConnectToLiveClassCallback) : Runnable {
    override fun run() {
        // With no room, nothing happens and the status label is left as it was.
        if (callback.activity.FCoachRoom != null) {
            callback.activity.FLabel_ConnectStatus!!.setText(R.string.liveclass_connecting)
            callback.activity.FTeacherCoachFragment!!.Connect(
                callback.activity.FCoachRoom!!.strokeUrl,
                callback.activity.FCoachRoom!!.strokePort
            )
        }
    }
}
