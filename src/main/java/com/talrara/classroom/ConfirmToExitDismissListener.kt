/*
 * Click listener that dismisses the given dialog, or does nothing if it is null.
 */
package com.talrara.classroom

import android.app.AlertDialog
import android.view.View

class ConfirmToExitDismissListener (val dialog : AlertDialog?) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog?.dismiss()
    }
}
