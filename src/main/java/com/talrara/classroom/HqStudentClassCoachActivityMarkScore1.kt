/*
 * Sends a score for the activity's class to the class data provider, with a callback that finishes
 * the activity afterward.
 */
package com.talrara.classroom

import com.talrara.classroom.classes.HqClassDataProvider

internal class HqStudentClassCoachActivityMarkScore1(
    val activity:HqStudentClassCoachActivity
) :(Int)->Unit{
    override fun invoke(score: Int) {
        HqClassDataProvider.getInstance()!!.ScoreTheCoach(activity.FClazz!!.ID, score,
            HqStudentClassCoachActivityMarkScore1Callback(this))
    }
}
