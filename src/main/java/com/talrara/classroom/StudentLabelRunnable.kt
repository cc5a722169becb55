/*
 * One student shows that name; any other count shows the number, so three students give 学生人数:3 and
 * none give 学生人数:0.
 */
package com.talrara.classroom

import com.talrara.microclasslive.classes.QhStudent

class StudentLabelRunnable(private val action: StudentListAction, private val students: List<QhStudent>) : Runnable {
    override fun run() {
        action.activity.FLabel_Student!!.text =
                if (students.size == 1)
                    "学生:" + students.first().Name
                else
                    "学生人数:" + students.size
    }
}
