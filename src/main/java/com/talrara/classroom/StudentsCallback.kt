/*
 * Receives the student list and posts StudentsRunnable to the UI thread; a null list is ignored.
 */
package com.talrara.classroom

import com.talrara.microclasslive.classes.QhStudent

class StudentsCallback(val activity: HqTeacherClassCoachActivity) : (List<QhStudent>?) -> Unit {
    override fun invoke(students: List<QhStudent>?) {
        if (students != null) {
            activity.runOnUiThread(StudentsRunnable(this,students))
        }
    }
}
