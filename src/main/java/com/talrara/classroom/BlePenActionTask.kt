/*
 * Runnable that shows the disconnect option in the activity's pen popup window, which must already
 * exist.
 */
package com.talrara.classroom

import android.view.View

class BlePenActionTask(val listener: HqTeacherClassCoachActivity.BleListener): Runnable {
    override fun run() {
        val ppw = listener.activity.FPenPopupWin!!
        ppw.setDisconnectVisibility(View.VISIBLE)
    }
}
