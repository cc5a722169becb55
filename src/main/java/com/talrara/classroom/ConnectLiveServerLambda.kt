/*
 * Callback that moves the live-server connection step onto the UI thread.
 */
package com.talrara.classroom

class ConnectLiveServerLambda(val activity:HqStudentClassCoachActivity):()->Unit{

    override fun invoke() {
        activity.runOnUiThread(ConnectLiveServerRunnable(this))
    }

}
