/*
 * Callback that hands the switch to the stored next page over to the activity's UI thread.
 */
package com.talrara.heqia.weclass.activity

import com.melnoto.qhnote.Bean.QhNotePage

class GoToNextPageLambda internal constructor(val activity: HqWeClassRecordActivity, val nextPage: QhNotePage) : () -> Unit {

    override fun invoke() {
        activity.runOnUiThread(GoToNextPageRunnable(this))
    }

}
