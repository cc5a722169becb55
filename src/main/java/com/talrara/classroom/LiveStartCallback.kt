/*
 * Logs an exit message only when the result is true; otherwise does nothing.
 */
package com.talrara.classroom

import android.util.Log

object LiveStartCallback : Function2<Boolean?, String?, Unit> {
    override fun invoke(arg1: Boolean?, arg2: String?) {
        if (arg1 == true) {
            Log.d("HqTeacherClassCoach", "EnterOrExitCoach -> Exit")
        }
    }
}
