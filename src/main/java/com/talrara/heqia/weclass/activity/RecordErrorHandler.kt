/*
 * Receives recorder errors from any thread and posts a RecordErrorTask to the UI thread to report
 * each one.
 */
package com.talrara.heqia.weclass.activity

import com.talrara.heqia.weclass.mp3.HqWeClassMp3Recorder

class RecordErrorHandler(val activity: HqWeClassRecordActivity) : (HqWeClassMp3Recorder.RecordErr) -> Unit {

    override fun invoke(err: HqWeClassMp3Recorder.RecordErr) {
        activity.runOnUiThread(RecordErrorTask(this, err))
    }

}
