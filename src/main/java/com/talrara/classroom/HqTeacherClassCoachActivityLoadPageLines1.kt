/*
 * Adds loaded note lines to the teacher fragment on the UI thread; a null list is ignored.
 */
package com.talrara.classroom

import com.melnoto.qhnote.Bean.QhNoteLine

internal class HqTeacherClassCoachActivityLoadPageLines1(private val activity: HqTeacherClassCoachActivity)
    : (List<QhNoteLine>?) -> Unit {

    override fun invoke(lines: List<QhNoteLine>?) {
        if (lines != null) {
            activity.runOnUiThread {
                activity.FTeacherCoachFragment!!.AddLines(lines)
            }
        }
    }
}
