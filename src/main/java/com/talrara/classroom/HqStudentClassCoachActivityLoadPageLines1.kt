/*
 * Callback that passes a loaded page's note lines to the student live fragment on the UI thread; a
 * null list adds nothing.
 */
package com.talrara.classroom

import com.melnoto.qhnote.Bean.QhNoteLine

internal class HqStudentClassCoachActivityLoadPageLines1(
    private val activity:HqStudentClassCoachActivity)
    :(List<QhNoteLine>?)->Unit{
    override fun invoke(lines: List<QhNoteLine>?) {
        if(lines != null)
        {
            activity.runOnUiThread{
                activity.FStudentLiveFragment!!.AddLines(lines)
            }
        }
    }
}
