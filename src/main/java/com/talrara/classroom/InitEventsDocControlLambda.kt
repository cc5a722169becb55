/*
 * Closing handler for the document control view: posts a hide to the UI thread and, if a document
 * is open, saves the page's lines and clears it.
 */
package com.talrara.classroom

class InitEventsDocControlLambda(val activity:HqStudentClassCoachActivity):()->Unit{
    override fun invoke(){
        activity.runOnUiThread(InitEventsDocControlRunnable(this))
        if(activity.FDocControlView!!.CurrDocument!=null){
            activity.SavePageLines(activity.FStudentLiveFragment!!.GetCurrentPage().lines)
            activity.FDocControlView!!.CurrDocument = null
        }
    }
}
