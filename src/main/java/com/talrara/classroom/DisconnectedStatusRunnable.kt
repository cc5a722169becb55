/*
 * Makes the connection status label visible again, even after ShowDocControlRunnable set it GONE,
 * and shows the disconnected text.
 */
package com.talrara.classroom

import android.view.View

class DisconnectedStatusRunnable(private val action: DisconnectedStatusAction) : Runnable {
    override fun run() {
        action.activity.FLabel_ConnectStatus!!.apply {
            visibility = View.VISIBLE
            setText(R.string.microclass_disconnected)
        }
    }
}
