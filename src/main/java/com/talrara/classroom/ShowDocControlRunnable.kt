/*
 * Switches from connecting to document mode: hides the status label, gives the whiteboard the
 * activity's page count, shows it in the doc control view, then starts live.
 */
package com.talrara.classroom

import android.view.View

class ShowDocControlRunnable(private val action: ShowDocControlAction) : Runnable {
    override fun run() {
        action.activity.FLabel_ConnectStatus!!.visibility = View.GONE
        action.activity.FDocListView!!.GetWhiteboard().PageCount = action.activity.GetWhiteboardPageCount()
        action.activity.FDocControlView!!.apply {
            CurrDocument = action.activity.FDocListView!!.GetWhiteboard()
            visibility = View.VISIBLE
        }
        action.activity.startLive()
    }
}
