package com.talrara.heqia.weclass.activity

import com.talrara.heqia.weclass.mp3.HqWeClassMp3Recorder
import com.melnoto.fileutils.QhDateUtils

class HqWeClassRecordActivityTimerTask1(private val activity: HqWeClassRecordActivity):Runnable {
    override fun run() {
        //重复执行的TimerTask
        if (activity.FMp3Recorder != null && activity.FMp3Recorder!!.currRecordStatus == HqWeClassMp3Recorder.RecordStat.RECORDING) {
            // Adds one second per tick, so 65 ticks show 65000 ms.
            activity.FRecordingTime = activity.FRecordingTime + 1000
            activity.FTxt_Time!!.text = QhDateUtils.formatTime(activity.FRecordingTime)

            // Reschedules only while RECORDING; once paused or stopped, the chain ends until
            // posted again.
            activity.fHandler.postDelayed(this, 1000)
        }
    }
}
