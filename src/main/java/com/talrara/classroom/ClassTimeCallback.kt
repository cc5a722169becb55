/*
 * Turns a timer tick into label text and hands it to ClassTimeRunnable on the UI thread. The text
 * depends on the coach fragment's class status. Only the in-process status uses a time value; the
 * other statuses map to fixed string resources.
 */
package com.talrara.classroom

import com.talrara.microclasslive.HqTeacherLiveClassFragment
import com.zenritec.ZodiacUtils
import java.text.SimpleDateFormat
import java.util.TimeZone

class ClassTimeCallback(val activity: HqTeacherClassCoachActivity) : (Long, Long) -> Unit {
    override fun invoke(beginTime: Long, currentTime: Long) {
        // The when has no else branch, so it must cover every status value and text is always
        // assigned; a null fragment throws here.
        val text: String = when (activity.FTeacherCoachFragment!!.ClassStatus) {
            HqTeacherLiveClassFragment.HqClassStatus.Ready ->
                activity.getString(R.string.classisready)
            // currentTime is formatted with the pattern HH:mm:ss and a zero-offset GMT zone.
            HqTeacherLiveClassFragment.HqClassStatus.InProcessing ->
                ZodiacUtils.Companion.formatTime(
                    currentTime,
                    SimpleDateFormat("HH:mm:ss"),
                    TimeZone.getTimeZone("GMT+00:00")
                )
            HqTeacherLiveClassFragment.HqClassStatus.End ->
                activity.getString(R.string.classisend)
            HqTeacherLiveClassFragment.HqClassStatus.Paused ->
                activity.getString(R.string.classpaused)
        }
        // The text is built on the calling thread, and only the label write is posted to the UI
        // thread.
        activity.runOnUiThread(ClassTimeRunnable(this, text))
    }
}
