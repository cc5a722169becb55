/*
 * On the UI thread, this marks the activity's class done, returns that status as an OK result, and
 * then starts score marking.
 */
package com.talrara.classroom

import android.app.Activity
import android.content.Intent
import com.talrara.classroom.classes.HqClassStatus
import java.io.Serializable

internal class HqStudentClassCoachActivityInitEvents5(
    private val activity: HqStudentClassCoachActivity) : () -> Unit{
    override fun invoke() {
        activity.runOnUiThread(Runnable {
            activity.FClazz!!.Status = HqClassStatus.Done
            val result = Intent()
            // The cast selects the Serializable overload of putExtra.
            result.putExtra("ClassStatus", HqClassStatus.Done as Serializable)
            activity.setResult(Activity.RESULT_OK, result)
            activity.markScore()
        })
    }
}
