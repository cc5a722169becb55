/*
 * Applies the captured status through the activity's SwitchStatus; posted to the UI thread.
 */
package com.talrara.classroom

import com.talrara.microclasslive.HqStudentLiveClassFragment

class InitEventsStatusRunnable(private val action:InitEventsStatusLambda,private val status:HqStudentLiveClassFragment.ClassLiveStatus):Runnable{
    override fun run() {
        action.activity.SwitchStatus(status)
    }
}
