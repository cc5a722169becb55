/*
 * Touch handler for the activity's FPenPopupWin that reacts only to ACTION_OUTSIDE events while
 * the popup is not focusable. It then dismisses the popup, sets FIsPopupWinTouchOut and posts a
 * reset that clears the flag 300 ms later.
 */
package com.talrara.classroom

import android.view.MotionEvent
import android.view.View

class InitControlsTouchListener(val activity:HqStudentClassCoachActivity):View.OnTouchListener{

    override fun onTouch(v:View?, event:MotionEvent?):Boolean{
        if(event!!.action== MotionEvent.ACTION_OUTSIDE){
            if (!activity.FPenPopupWin!!.isFocusable) {
                activity.FPenPopupWin!!.dismiss()
                activity.FIsPopupWinTouchOut=true
                activity.FHandler.postDelayed(InitControlsTouchResetRunnable(this),300)
                // Returning true consumes the outside touch; every other event returns false and
                // is left to other handlers.
                return true
            }
        }
        return false
    }
}
