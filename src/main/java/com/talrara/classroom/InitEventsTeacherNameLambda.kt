/*
 * When userId matches the class teacher's Name, shows the teacher's nickname on the UI thread.
 */
package com.talrara.classroom

class InitEventsTeacherNameLambda(val activity:HqStudentClassCoachActivity):(String)->Unit{

    override fun invoke(userId:String){
        if(userId.equals(activity.FClazz!!.teacher!!.Name)){
            activity.runOnUiThread(InitEventsTeacherNameRunnable(this))
        }
    }
}
