/*
 * Exit-confirmation callback that logs only when ok is true; false, null and msg are ignored.
 */
package com.talrara.classroom

import android.util.Log

object ConfirmToExitLambda:(Boolean?,String?)->Unit{

    override fun invoke(ok:Boolean?,msg:String?) {
        if(ok==true)
            Log.d("HqStudentClassCoach","EnterOrExitCoach -> Exit")
    }
}
