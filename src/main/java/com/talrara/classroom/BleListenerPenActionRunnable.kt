/*
 * Makes the disconnect control in the activity's FPenPopupWin visible; that popup must already
 * exist.
 */
package com.talrara.classroom

import android.view.View

class BleListenerPenActionRunnable(private val listener:HqStudentClassCoachActivity.BleListener):Runnable{

    override fun run() {
        listener.activity.FPenPopupWin!!.setDisconnectVisibility(View.VISIBLE)
    }
}
