/*
 * Callback for position and time updates that writes the time into the timer label on the UI
 * thread.
 */
package com.talrara.classroom

import com.zenritec.ZodiacUtils
import java.text.SimpleDateFormat
import java.util.TimeZone

internal class HqStudentClassCoachActivityInitEvents8(
    private val activity:HqStudentClassCoachActivity):(Long, Long)->Unit{
    override fun invoke(position: Long, time: Long) {
        activity.runOnUiThread{
            // Formatting uses 24-hour HH:mm:ss in a fixed GMT zone, so the device's local offset
            // does not shift the text.
            activity.FTxt_Time!!.text = ZodiacUtils.Companion.formatTime(time,
                SimpleDateFormat("HH:mm:ss"),
                TimeZone.getTimeZone("GMT+00:00"))
        }
    }
}
