/*
 * On the UI thread, shows the connecting label and connects the live fragment to the coach room's
 * stroke URL and port.
 */
package com.talrara.classroom

class ConnectLiveServerRunnable(private val action:ConnectLiveServerLambda):Runnable{
    override fun run() {
        // Without a coach room, nothing is shown and no connection starts.
        if (action.activity.FCoachRoom != null) {
            action.activity.FLabel_ConnectStatus!!.setText(R.string.liveclass_connecting)
            action.activity.FStudentLiveFragment!!.Connect(action.activity.FCoachRoom!!.strokeUrl,action.activity.FCoachRoom!!.strokePort)
        }
    }
}
