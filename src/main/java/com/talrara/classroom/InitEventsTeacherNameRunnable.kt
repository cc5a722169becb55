/*
 * Fills tv_teacher with the tutor_teacher string, ": " and the teacher's NickName; FClazz and
 * teacher must be non-null.
 */
package com.talrara.classroom

import android.widget.TextView

class InitEventsTeacherNameRunnable(private val action:InitEventsTeacherNameLambda):Runnable{
    override fun run() {
        action.activity.findViewById<TextView>(R.id.tv_teacher).setText(""+action.activity.getString(R.string.tutor_teacher)+": "+action.activity.FClazz!!.teacher!!.NickName)
    }
}
