/*
 * Opens a document picked in the drawer, first saving the current page's lines. Whiteboards open
 * at once. Other files open only when their status is 200; otherwise their status is fetched and
 * InitDrawerFileStatusLambda decides.
 */
package com.talrara.classroom

import com.talrara.classroom.classes.HqClassDataProvider
import com.talrara.microclasslive.controls.HqTutorFile
import com.talrara.microclasslive.controls.HqWhiteboard

class InitDrawerDocumentLambda(val activity:HqStudentClassCoachActivity):(HqTutorFile)->Unit{

    override fun invoke(doc:HqTutorFile){
        activity.SavePageLines(activity.FStudentLiveFragment!!.GetCurrentPage().lines)
        if(doc is HqWhiteboard){
            // A single-page whiteboard takes the activity's whiteboard page count instead.
            if(doc.pageCount==1)
                doc.pageCount=activity.GetWhiteboardPageCount()
            activity.OpenDoc(doc)
        }
        else{
            if (doc.status == 200)
            {
                activity.OpenDoc(doc)
            }
            else
            {
                HqClassDataProvider.Instance!!.GetTutorFileStatus(doc.ID.toString(),InitDrawerFileStatusLambda(this,doc))
            }
        }
    }
}
