package com.talrara.heqia.weclass.activity

import com.talrara.heqia.weclass.mp3.HqWeClassMp3Recorder
import com.melnoto.fileutils.QhDateUtils

class HqWeClassRecordActivityTimerTask1(private val activity: HqWeClassRecordActivity):Runnable {
    override fun run() {
        //重复执行的TimerTask
        if (activity.FMp3Recorder != null && activity.FMp3Recorder!!.currRecordStatus == HqWeClassMp3Recorder.RecordStat.RECORDING) {
            // Adds one second (1000 ms) per tick; the label shows whole seconds, so 65 ticks show 01:05.
            activity.FRecordingTime = activity.FRecordingTime + 1000
            activity.FTxt_Time!!.text = QhDateUtils.formatTime(activity.FRecordingTime / 1000)

            // Reschedules only while RECORDING; once paused or stopped, the chain ends until
            // posted again.
            activity.fHandler.postDelayed(this, 1000)
        }
    }
}
