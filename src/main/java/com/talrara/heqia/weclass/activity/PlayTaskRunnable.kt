/*
 * Polls the recorder's volume every 500 ms and restarts the microphone animation only when the
 * volume level changes.
 */
package com.talrara.heqia.weclass.activity

class PlayTaskRunnable internal constructor(private val animation: HqWeClassRecordActivity.HqWeClassMicoPhoneAnimation) : Runnable {
    override fun run() {
        val newLevel = animation.getVolumeLevel(animation.activity.FMp3Recorder!!.GetVolume())
        if (newLevel != animation.MaxVolumeLevel) {
            animation.stopAnim()
            animation.MaxVolumeLevel = newLevel
            animation.startAnim()
        }
        // Reposts itself, so it keeps running until it is removed from fHandler.
        animation.activity.fHandler.postDelayed(this, 500)
    }
}
