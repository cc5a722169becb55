/*
 * Maps recorder status changes to UI work: stop, idle and pause all run RecordIdleTask, and
 * recording runs RecordStartTask.
 */
package com.talrara.heqia.weclass.activity

import com.talrara.heqia.weclass.mp3.HqWeClassMp3Recorder

class RecordStatusHandler(val activity: HqWeClassRecordActivity) : ((HqWeClassMp3Recorder.RecordStat) -> Unit) {

    override fun invoke(status: HqWeClassMp3Recorder.RecordStat) {

        // runOnUiThread runs the task at once when already on the UI thread; otherwise it posts
        // the task.
        when (status) {
            HqWeClassMp3Recorder.RecordStat.STOP, HqWeClassMp3Recorder.RecordStat.IDLE, HqWeClassMp3Recorder.RecordStat.PAUSE -> {
                activity.runOnUiThread(RecordIdleTask(this))
            }
            HqWeClassMp3Recorder.RecordStat.RECORDING -> {
                activity.runOnUiThread(RecordStartTask(this))
            }
        }
    }

}
