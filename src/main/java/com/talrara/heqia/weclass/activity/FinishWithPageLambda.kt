/*
 * Closes the activity, handing the current page's guid back to the caller as a successful result
 * under the key pageGuid.
 */
package com.talrara.heqia.weclass.activity

import android.app.Activity
import android.content.Intent

class FinishWithPageLambda(private val listener: PageClickListener) : () -> Unit {

    override fun invoke() {
        val intent = Intent()
        intent.putExtra("pageGuid", listener.activity.FCurrentPage!!.guid)
        listener.activity.setResult(Activity.RESULT_OK, intent)
        listener.activity.finish()
    }

}
