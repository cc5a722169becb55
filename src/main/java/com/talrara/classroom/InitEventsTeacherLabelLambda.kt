/*
 * Resets the teacher label on the UI thread only when userId equals the class teacher's Name.
 */
package com.talrara.classroom

class InitEventsTeacherLabelLambda(val activity:HqStudentClassCoachActivity):(String)->Unit{

    override fun invoke(userId:String){
        if(userId.equals(activity.FClazz!!.teacher!!.Name)){
            activity.runOnUiThread(InitEventsTeacherLabelRunnable(this))
        }
    }
}
