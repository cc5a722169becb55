/*
 * Clears the outside-tap flag, letting btn_selpen open the pen popup again.
 */
package com.talrara.classroom

class ResetTouchOutRunnable(private val listener: PenPopupTouchListener) : Runnable {
    override fun run() {
        listener.activity.FIsPopupWinTouchOut = false
    }
}
