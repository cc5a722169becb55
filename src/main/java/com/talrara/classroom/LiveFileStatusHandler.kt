/*
 * Receives the status lookup for one document. When the first returned entry has status 200, it
 * copies that status and its images into the document and opens it on the UI thread; otherwise it
 * shows a file-transferring toast.
 */
package com.talrara.classroom

import android.widget.Toast
import com.talrara.microclasslive.controls.HqTutorFile

class LiveFileStatusHandler (private val host: DocumentOpenHandler,
                             private val doc: HqTutorFile)
    : Function2<List<HqTutorFile>?, String?, Unit> {
    override fun invoke(fileList: List<HqTutorFile>?, errMsg: String?) {
        if (fileList != null && fileList.isNotEmpty() && fileList[0].status == 200) {
            doc.status = 200
            doc.imageList = fileList[0].imageList
            host.activity.runOnUiThread {
                host.activity.OpenDoc(doc)
            }
        } else {
            host.activity.runOnUiThread {
                Toast.makeText(host.activity, R.string.file_transfering, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
