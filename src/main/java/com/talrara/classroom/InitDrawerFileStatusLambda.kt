/*
 * Handles a fetched file status. If the first returned file reports status 200, the document is
 * marked 200, takes that entry's image list and opens on the UI thread. Otherwise a
 * file-transferring toast is shown on the UI thread.
 */
package com.talrara.classroom

import android.widget.Toast
import com.talrara.microclasslive.controls.HqTutorFile

class InitDrawerFileStatusLambda(private val action:InitDrawerDocumentLambda,private val doc:HqTutorFile):(List<HqTutorFile>?,String?)->Unit{

    override fun invoke(list1:List<HqTutorFile>?,msg:String?)
    {
        // A null or empty list counts as not ready; only the entry at index 0 is checked.
        if(list1!=null && list1.size>0 && list1[0].status== 200)
        {
            doc.status= 200
            doc.imageList=list1[0].imageList
            action.activity.runOnUiThread(object: Runnable {
                override fun run() {
                    action.activity.OpenDoc(doc)
                }
            })
        }
        else
        {
            action.activity.runOnUiThread(object: Runnable {
                override fun run() {
                    Toast.makeText(action.activity, R.string.file_transfering, Toast.LENGTH_SHORT).show()
                }
            })
        }
    }
}
