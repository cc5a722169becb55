/*
 * Callback that, once a live class with a teacher arrives, shows a localized teacher label and
 * nickname in the teacher text view.
 */
package com.talrara.classroom

import android.view.View
import android.widget.TextView
import com.talrara.microclasslive.classes.QhLiveClass

internal class HqStudentClassCoachActivityInitEvents9(
    private val activity:HqStudentClassCoachActivity):(QhLiveClass?)->Unit
{

    override fun invoke(qlc: QhLiveClass?) {
        // A null class or a missing teacher leaves the view untouched.
        if (qlc != null && qlc.Teacher != null) {
            activity.runOnUiThread {
                val text = activity.findViewById<View>(R.id.tv_teacher) as TextView
                // With label text L and nickname N, the view shows "L: N".
                text.text = "" + activity.getString(R.string.tutor_teacher) + ": " + activity.FClazz!!.Teacher!!.NickName
            }
        }
    }
}
