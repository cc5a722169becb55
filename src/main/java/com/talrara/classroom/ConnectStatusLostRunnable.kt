/*
 * Shows the connection status label with the disconnected text; the label must exist, or the
 * assertion throws.
 */
package com.talrara.classroom

import android.view.View

class ConnectStatusLostRunnable(val callback: ConnectStatusLostCallback) : Runnable {
    override fun run() {
        callback.activity.FLabel_ConnectStatus!!.visibility = View.VISIBLE
        callback.activity.FLabel_ConnectStatus!!.setText(R.string.microclass_disconnected)
    }
}
