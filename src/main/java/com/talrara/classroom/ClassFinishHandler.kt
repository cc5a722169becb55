/*
 * Runs when a class-ending request answers. Both branches end the teacher live fragment, post an
 * app event with the class name and the current local time, and close the activity. Only a true
 * result first sets RESULT_OK with ClassStatus Done, so the launching screen learns that the class
 * completed.
 */
package com.talrara.classroom

import android.app.Activity
import android.content.Intent
import com.talrara.classroom.classes.HqClassStatus
import com.talrara.classroom.utils.HqAppEventUtils
import com.zenritec.ZodiacUtils
import java.text.SimpleDateFormat

class ClassFinishHandler(private val activity: HqTeacherClassLiveActivity)
    : Function2<Boolean?, String?, Unit> {
    /**
     * A null result takes the else branch, like false.
     */
    override fun invoke(result: Boolean?, msg: String?) {
        if (result == true) {
            activity.FTeacherLiveFragment!!.ClassEnd()
            // Only the event is queued on the UI thread; ClassEnd, setResult and finish run on
            // whatever thread invoked this callback.
            activity.runOnUiThread {
                HqAppEventUtils.SendAppEvent(activity.getString(R.string.class_is_end),
                    activity.getString(R.string.class_end_info,
                        activity.FTheClass!!.name,
                        ZodiacUtils.Companion.formatTime(System.currentTimeMillis(),
                            SimpleDateFormat("HH时mm分"), java.util.TimeZone.getDefault())),
                    "")
            }
            val intent = Intent()
            intent.putExtra("ClassStatus", HqClassStatus.Done)
            activity.setResult(Activity.RESULT_OK, intent)
            activity.finish()
        } else {
            activity.FTeacherLiveFragment!!.ClassEnd()
            activity.runOnUiThread {
                HqAppEventUtils.SendAppEvent(activity.getString(R.string.class_is_end),
                    activity.getString(R.string.class_end_info,
                        activity.FTheClass!!.name,
                        ZodiacUtils.Companion.formatTime(System.currentTimeMillis(),
                            SimpleDateFormat("HH时mm分"), java.util.TimeZone.getDefault())),
                    "")
            }
            activity.finish()
        }
    }
}
