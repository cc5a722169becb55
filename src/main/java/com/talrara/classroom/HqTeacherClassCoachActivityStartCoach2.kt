/*
 * Logs entry into coaching only when the outcome is exactly true.
 */
package com.talrara.classroom

import android.util.Log

internal object HqTeacherClassCoachActivityStartCoach2 : (Boolean?, String?) -> Unit {
    override fun invoke(ok: Boolean?, error: String?) {
        if (ok == true) {
            Log.d("HqTeacherClassCoach", "EnterOrExitCoach -> Enter")
        }
    }
}
