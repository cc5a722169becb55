/*
 * Callback that shows the connection status label with the disconnected text, posted to the UI
 * thread where views must change.
 */
package com.talrara.classroom

import android.view.View

internal class HqStudentClassCoachActivityInitEvents7(
    private val activity:HqStudentClassCoachActivity):()->Unit{
    override fun invoke() {
        activity.runOnUiThread{
            activity.FLabel_ConnectStatus!!.visibility = View.VISIBLE
            activity.FLabel_ConnectStatus!!.setText(R.string.microclass_disconnected)
        }
    }
}
