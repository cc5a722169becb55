/*
 * Sets the student label to the name when there is exactly one student, otherwise to the student
 * count.
 */
package com.talrara.classroom

import com.talrara.microclasslive.classes.QhStudent

class StudentsRunnable(val callback: StudentsCallback, val students: List<QhStudent>) : Runnable {
    override fun run() {
        if (students.size == 1) {
            callback.activity.FLabel_Student!!.text = "学生:" + students[0].Name
        } else {
            callback.activity.FLabel_Student!!.text = "学生人数:" + students.size.toString()
        }
    }
}
