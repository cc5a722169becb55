/*
 * Completion callback for score submission that sets an OK result and closes the activity,
 * whatever the returned flag and message are.
 */
package com.talrara.classroom

import android.app.Activity

internal class HqStudentClassCoachActivityMarkScore1Callback constructor(
    private val owner:HqStudentClassCoachActivityMarkScore1)
    :(Boolean?, String?)->Unit{
    override fun invoke(ret: Boolean?, msg: String?) {
        owner.activity.setResult(Activity.RESULT_OK)
        owner.activity.finish()
    }
}
