/*
 * Callback that hides the connection status label; runOnUiThread lets a background thread invoke
 * it.
 */
package com.talrara.classroom

import android.view.View

internal class HqStudentClassCoachActivityInitEvents6(
    private val activity:HqStudentClassCoachActivity)
    :()->Unit {

    override fun invoke() {
        activity.runOnUiThread{
            activity.FLabel_ConnectStatus!!.visibility = View.GONE
        }
    }
}
