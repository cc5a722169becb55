/*
 * Switches the record button to its record icon and pauses the time recorder if one exists.
 */
package com.talrara.heqia.weclass.activity

import com.talrara.heqia.weclass.R

class RecordIdleTask(private val handler: RecordStatusHandler) : Runnable {

    override fun run() {
        handler.activity.FBtn_record!!.setImageResource(R.mipmap.audio_record)
        if (null != handler.activity.FTimeRecorder) {
            handler.activity.FTimeRecorder!!.PauseRecord()
        }
    }

}
