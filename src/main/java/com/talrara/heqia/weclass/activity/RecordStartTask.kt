/*
 * Updates the UI when recording starts: it shows the pause icon, starts the elapsed-time recorder
 * and the one-second timer task, and plays the microphone animation unless muted.
 */
package com.talrara.heqia.weclass.activity

import com.talrara.heqia.weclass.R
import com.talrara.heqia.weclass.mp3.HqWeClassTimeRecorder

class RecordStartTask(private val handler: RecordStatusHandler) : Runnable {

    override fun run() {
        handler.activity.FBtn_record!!.setImageResource(R.mipmap.audio_pause)
        //启动计时器
        if (null == handler.activity.FTimeRecorder) {
            handler.activity.FTimeRecorder = HqWeClassTimeRecorder()
        }
        handler.activity.FTimeRecorder!!.BeginRecord()
        // Removing the callback first keeps a second copy of TimerTask from being queued.
        handler.activity.fHandler.removeCallbacks(handler.activity.TimerTask)
        handler.activity.fHandler.postDelayed(handler.activity.TimerTask, 1000)
        if (!handler.activity.FMp3Recorder!!.IsMute()) {
            if (!handler.activity.FMicoPhonePlayer!!.IsPlaying) {
                handler.activity.FMicoPhonePlayer!!.Play()
            }
        }
    }

}
