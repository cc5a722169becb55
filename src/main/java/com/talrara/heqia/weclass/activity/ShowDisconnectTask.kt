/*
 * Makes the pen popup's disconnect indicator visible; it throws if the popup window is null.
 */
package com.talrara.heqia.weclass.activity

import android.view.View

class ShowDisconnectTask(private val listener: HqWeClassRecordActivity.BleListener) : Runnable {

    override fun run() {
        listener.activity.FPenPopupWin!!.setDisconnectVisibility(View.VISIBLE)
    }

}
