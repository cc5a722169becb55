/*
 * Clears the activity's outside-touch flag set by PenPopupTouchListener.
 */
package com.talrara.heqia.weclass.activity

class PenPopupTouchResetTask(private val listener: PenPopupTouchListener) : Runnable {

    override fun run() {
        listener.activity.FIsPopupWinTouchOut = false
    }

}
