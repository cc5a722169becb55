/*
 * On an outside touch while the pen popup is not focusable, closes the popup and raises a flag.
 * PopupTouchResetRunnable clears that flag 300 ms later.
 */
package com.talrara.classroom

import android.view.MotionEvent
import android.view.View

class PopupTouchListener(val activity: HqTeacherClassCoachActivity) : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_OUTSIDE && !activity.FPenPopupWin!!.isFocusable) {
            activity.FPenPopupWin!!.dismiss()
            // The flag marks an outside dismissal during the short window before the reset runs.
            activity.FIsPopupWinTouchOut = true
            activity.FHandler.postDelayed(PopupTouchResetRunnable(this), 300)
            // Returning true consumes the outside touch; every other event returns false and
            // passes on.
            return true
        }
        return false
    }
}
