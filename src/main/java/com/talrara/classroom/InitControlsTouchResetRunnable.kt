/*
 * Delayed reset that clears FIsPopupWinTouchOut 300 ms after the touch listener sets it.
 */
package com.talrara.classroom

class InitControlsTouchResetRunnable(private val listener:InitControlsTouchListener):Runnable{
    override fun run() {
        listener.activity.FIsPopupWinTouchOut=false
    }
}
