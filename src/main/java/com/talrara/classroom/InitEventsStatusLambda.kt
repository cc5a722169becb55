/*
 * Forwards a live-class status change to the UI thread, where InitEventsStatusRunnable passes it
 * to SwitchStatus.
 */
package com.talrara.classroom

import com.talrara.microclasslive.HqStudentLiveClassFragment

class InitEventsStatusLambda(val activity:HqStudentClassCoachActivity):(HqStudentLiveClassFragment.ClassLiveStatus)->Unit{

    override fun invoke(status:HqStudentLiveClassFragment.ClassLiveStatus){
        activity.runOnUiThread(InitEventsStatusRunnable(this,status))
    }

}
