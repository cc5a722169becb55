/*
 * On the UI thread, returns the current page's guid under the "pageGuid" extra with RESULT_OK,
 * then calls the passed superOnBackPressed, so the result is set before default back handling
 * runs.
 */
package com.talrara.heqia.weclass.activity

import android.app.Activity
import android.content.Intent

internal class HqWeClassRecordActivityOnBackPressed1(
    private val activity: HqWeClassRecordActivity,
    private val superOnBackPressed: () -> Unit
):Function0<Unit> {
    override fun invoke() {
        activity.runOnUiThread {
            val lReturnIntent = Intent()
            lReturnIntent.putExtra("pageGuid", activity.FCurrentPage!!.guid)
            activity.setResult(Activity.RESULT_OK, lReturnIntent)
            //调用父类的onBackPressed
            superOnBackPressed()
        }
    }

}
