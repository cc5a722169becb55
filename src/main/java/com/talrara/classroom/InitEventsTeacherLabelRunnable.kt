/*
 * Sets tv_teacher to the tutor_teacher string followed by ": ", with no name after it.
 */
package com.talrara.classroom

import android.widget.TextView

class InitEventsTeacherLabelRunnable(private val action:InitEventsTeacherLabelLambda):Runnable{
    override fun run() {
        action.activity.findViewById<TextView>(R.id.tv_teacher).setText(""+action.activity.getString(R.string.tutor_teacher)+": ")
    }
}
