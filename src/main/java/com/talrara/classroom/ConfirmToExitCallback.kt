/*
 * Stateless exit callback that only logs when the answer is true; false and null do nothing.
 */
package com.talrara.classroom

import android.util.Log

object ConfirmToExitCallback : (Boolean?, String?) -> Unit {
    override fun invoke(isExit : Boolean?, u : String?) {
        if (isExit == true){
            Log.d("HqTeacherClassCoach","EnterOrExitCoach -> Exit")
        }
    }
}
