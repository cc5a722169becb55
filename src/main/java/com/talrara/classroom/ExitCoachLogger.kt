package com.talrara.classroom

import android.util.Log

// Logs the coach exit when the callback reports true.
object ExitCoachLogger : (Boolean?, String?) -> Unit {
    override fun invoke(result: Boolean?, msg: String?) {
        // Null and false both skip logging; only an explicit true logs.
        if (result == true) {
            Log.d("HqTeacherClassCoach", "EnterOrExitCoach -> Exit")
        }
    }
}
