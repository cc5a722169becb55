/*
 * Receives the student list; a null list is ignored, otherwise the label is updated on the UI
 * thread.
 */
package com.talrara.classroom

import com.talrara.microclasslive.classes.QhStudent

class StudentListAction(val activity: HqTeacherClassLiveActivity) : (List<QhStudent>?) -> Unit {
    override fun invoke(list: List<QhStudent>?) {
        if (list != null) {
            activity.runOnUiThread(StudentLabelRunnable(this, list))
        }
    }
}
