package com.talrara.classroom

// Runnable that connects to the live room if one is set.
class ConnectLiveRoomRunnable(private val action: ConnectToLiveClassAction) : Runnable {
    override fun run() {
        // Without a live room nothing runs; otherwise the status shows connecting before the
        // connection starts.
        if (action.activity.FLiveRoom != null) {
            action.activity.FLabel_ConnectStatus!!.setText(R.string.liveclass_connecting)
            action.activity.FTeacherLiveFragment!!
                    .Connect(action.activity.FLiveRoom!!.strokeUrl, action.activity.FLiveRoom!!.strokePort)
        }
    }
}
