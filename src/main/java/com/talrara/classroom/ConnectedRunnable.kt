/*
 * Runs once the connection is up. It hides the status label and sets the whiteboard's page count.
 * It then makes the whiteboard the doc control view's current document and shows that view.
 * Coaching starts last.
 */
package com.talrara.classroom

import android.view.View
import com.talrara.microclasslive.controls.HqTutorFile

class ConnectedRunnable(val callback: ConnectedCallback) : Runnable {
    override fun run() {
        callback.activity.FLabel_ConnectStatus!!.visibility = View.GONE
        callback.activity.FDocListView!!.GetWhiteboard().PageCount = callback.activity.GetWhiteboardPageCount()
        // The cast assumes the whiteboard is an HqTutorFile; otherwise it throws
        // ClassCastException.
        callback.activity.FDocControlView!!.CurrDocument = callback.activity.FDocListView!!.GetWhiteboard() as HqTutorFile
        callback.activity.FDocControlView!!.visibility = View.VISIBLE
        callback.activity.startCoach()
    }
}
