/*
 * Adds loaded note lines to the teacher live fragment on the UI thread; a null list is ignored and
 * nothing is drawn.
 */
package com.talrara.classroom

import com.melnoto.qhnote.Bean.QhNoteLine

class LoadPageLinesHandler(private val activity: HqTeacherClassLiveActivity)
    : Function1<List<QhNoteLine>?, Unit> {
    override fun invoke(lineList: List<QhNoteLine>?) {
        if (lineList != null) {
            activity.runOnUiThread {
                activity.FTeacherLiveFragment!!.AddLines(lineList)
            }
        }
    }
}
