package com.talrara.classroom

import android.view.MotionEvent
import android.view.View

// Touch listener that dismisses the pen selection popup when the user taps outside.
class PenPopupTouchListener(val activity: com.talrara.classroom.HqTeacherClassLiveActivity) : View.OnTouchListener {
    override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
        // Only outside touches on a non-focusable popup dismiss it; other events pass through.
        if (motionEvent!!.action == MotionEvent.ACTION_OUTSIDE && !activity.FPenPopupWin!!.isFocusable) {
            activity.FPenPopupWin!!.dismiss()
            activity.FIsPopupWinTouchOut = true
            // Keeps the same tap from reopening it through btn_selpen.
            activity.getFHandler().postDelayed(ResetTouchOutRunnable(this), 300)
            return true
        }
        return false
    }
}
