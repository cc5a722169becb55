package com.talrara.classroom

import android.view.View

// Shows the pen popup's disconnect element after a pen action.
class PenPopupDisconnectRunnable(private val listener: HqTeacherClassLiveActivity.BleListener) : Runnable {
    override fun run() {
        // Touches a view, so it must run on the UI thread.
        listener.activity.FPenPopupWin!!.setDisconnectVisibility(View.VISIBLE)
    }
}
