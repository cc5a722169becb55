/*
 * Touch listener for the pen popup window that dismisses the popup on an outside touch, but only
 * when the popup is not focusable.
 */
package com.talrara.heqia.weclass.activity

import android.view.MotionEvent
import android.view.View

class PenPopupTouchListener(val activity: HqWeClassRecordActivity) : View.OnTouchListener {

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event!!.action == MotionEvent.ACTION_OUTSIDE) {
            if (activity.FPenPopupWin!!.isFocusable) {
                //如果已经获取焦点，就让它监听外联事件，不做处理
            } else {
                //如果没有获取焦点，Menu点击外部POPWindow应该隐藏取消操作
                activity.FPenPopupWin!!.dismiss()
                // The flag marks the outside touch and is cleared by PenPopupTouchResetTask 300 ms
                // later, so it holds only briefly.
                activity.FIsPopupWinTouchOut = true

                activity.fHandler.postDelayed(PenPopupTouchResetTask(this), 300)

                // Returning true consumes the event; every other case returns false.
                return true
            }
        }
        return false
    }

}
