/*
 * Callback that logs a debug line when a coach session is entered.
 */
package com.talrara.classroom

import android.util.Log

internal object HqStudentClassCoachActivitySetupActivity2:(Boolean?, String?)->Unit{
    override fun invoke(enter: Boolean?, url: String?) {
        // A false or null flag logs nothing.
        if(enter == true)
        {
            Log.d("HqStudentClassCoach", "EnterOrExitCoach -> Enter")
        }
    }
}
