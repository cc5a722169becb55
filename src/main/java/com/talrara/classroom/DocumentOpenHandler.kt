/*
 * Opens a chosen tutor file after saving the current page's lines. Whiteboards and files with
 * status 200 open at once; any other file triggers a status query, and LiveFileStatusHandler may
 * open it later.
 */
package com.talrara.classroom

import com.talrara.classroom.classes.HqLiveDataProvider
import com.talrara.microclasslive.controls.HqTutorFile
import com.talrara.microclasslive.controls.HqWhiteboard

class DocumentOpenHandler(val activity: HqTeacherClassLiveActivity)
    : Function1<HqTutorFile, Unit> {
    override fun invoke(doc: HqTutorFile)  {
        activity.SavePageLines(activity.FTeacherLiveFragment!!.GetCurrentPage())
        if (doc is HqWhiteboard) {
            activity.OpenDoc(doc)
        } else if (doc.status == 200) { //状态为：200
            activity.OpenDoc(doc)
        } else {
            HqLiveDataProvider.Instance!!.GetLiveFileStatus(
                doc.ID.toString(), LiveFileStatusHandler(this, doc))
        }
        // This runs whether or not the document has opened yet.
        activity.setCurrentConfig(activity.resources.configuration)
    }
}
