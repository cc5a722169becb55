/*
 * Opens a tutor file chosen in the teacher coach screen. It first saves the current page's lines.
 * It then opens whiteboards and files with status 200 at once. For any other file it asks the data
 * provider for the file's status and passes the opening to DocLoadCallback.
 */
package com.talrara.classroom

import com.talrara.classroom.classes.HqClassDataProvider
import com.talrara.microclasslive.controls.HqTutorFile
import com.talrara.microclasslive.controls.HqWhiteboard

internal class HqTeacherClassCoachActivityInitControls6 internal constructor(val activity: HqTeacherClassCoachActivity)
    : (HqTutorFile) -> Unit {

    override fun invoke(doc: HqTutorFile) {
        fun OpenTutorFile(Doc:HqTutorFile):Unit{
            activity.OpenDoc(Doc)
        }
        activity.SavePageLines(activity.FTeacherCoachFragment!!.GetCurrentPage())

        if(doc is HqWhiteboard ) {
            OpenTutorFile(doc as HqTutorFile)
        }else if(doc.status==200){
            OpenTutorFile(doc as HqTutorFile)
        }else{
            // the file is not ready yet, ask the server for its current status
            HqClassDataProvider.getInstance()!!.GetTutorFileStatus(doc.id.toString(), DocLoadCallback(this, doc))
        }

        // The configuration is recorded on every call, including when the file still waits on the
        // status query.
        activity.CurrentConfig = activity.getResources().getConfiguration()
    }

}
