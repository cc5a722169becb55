/*
 * Runnable that clears the activity's popup touch-out flag.
 */
package com.talrara.classroom

class PopupTouchResetRunnable(val listener: PopupTouchListener) : Runnable {
    override fun run() {
        listener.activity.FIsPopupWinTouchOut = false
    }
}
