/*
 * Handles the outcome of finishing a coaching session. Whatever the outcome, it ends the class in
 * the teacher fragment, posts an app event announcing the end, and closes the activity with
 * RESULT_OK. Only a true outcome attaches a result Intent carrying the Done class status, so the
 * caller can tell that case from a false or null one.
 */
package com.talrara.classroom

import android.app.Activity
import android.content.Intent
import com.talrara.classroom.classes.HqClassStatus
import com.talrara.classroom.utils.HqAppEventUtils
import com.zenritec.ZodiacUtils
import java.text.SimpleDateFormat

internal class HqTeacherClassCoachActivityFinishCoach1 internal constructor(private val activity: HqTeacherClassCoachActivity)
    : (Boolean?, String?) -> Unit {

    override fun invoke(ok: Boolean?, error: String?) {
        // A null outcome counts as not ok, because only an exact true takes this branch.
        if (ok == true) { //Leave class
            activity.FTeacherCoachFragment!!.ClassEnd()
            activity.runOnUiThread {
                val appEventTitle = activity.getString(R.string.class_is_end)
                var appEventContent = ""
                val appEventLink = ""
                // The end time uses the pattern HH时mm分 in the device's default time zone, so 14:05
                // local time becomes 14时05分.
                appEventContent = activity.getString(R.string.class_end_info, activity.FClazz!!.name, ZodiacUtils.Companion.formatTime(System.currentTimeMillis(), SimpleDateFormat("HH时mm分"), java.util.TimeZone.getDefault()))
                HqAppEventUtils.SendAppEvent(appEventTitle, appEventContent, appEventLink)
            }
            val result = Intent()
            // The Done status goes back to the launching activity in this Intent under the key
            // ClassStatus.
            result.putExtra("ClassStatus", HqClassStatus.Done)
            activity.setResult(Activity.RESULT_OK, result)
            activity.finish()
        } else {
            activity.FTeacherCoachFragment!!.ClassEnd()
            activity.runOnUiThread {
                val appEventTitle = activity.getString(R.string.class_is_end)
                var appEventContent = ""
                val appEventLink = ""
                appEventContent = activity.getString(R.string.class_end_info, activity.FClazz!!.name, ZodiacUtils.Companion.formatTime(System.currentTimeMillis(), SimpleDateFormat("HH时mm分"), java.util.TimeZone.getDefault()))
                HqAppEventUtils.SendAppEvent(appEventTitle, appEventContent, appEventLink)
            }
            // With no data Intent, the caller gets RESULT_OK but no ClassStatus extra.
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }
    }

}
