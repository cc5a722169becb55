/*
 * Handles a document load result. On success, it copies the status and image list into the given
 * doc and opens it on the UI thread. On failure, it shows a short toast instead.
 */
package com.talrara.classroom

import android.widget.Toast
import com.talrara.microclasslive.controls.HqTutorFile

internal class DocLoadCallback(val callback: HqTeacherClassCoachActivityInitControls6,val doc: HqTutorFile) : (List<HqTutorFile>?, String?) -> Unit {
    override fun invoke(res: List<HqTutorFile>?, u: String?) {
        // Only the first result is checked, and a null or empty list or any status other than 200
        // counts as failure.
        if (res != null && res.size > 0 && res[0].Status == 200) {
            // The doc is filled in before the post, so OpenDoc sees the new images.
            doc.Status = 200;
            doc.ImageList = res[0].ImageList
            callback.activity.runOnUiThread {
                callback.activity.OpenDoc(doc)
            }
        } else {
            callback.activity.runOnUiThread {
                Toast.makeText(
                    callback.activity,
                    R.string.file_transfering,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
