/*
 * Every 100 ms, reports the icon for the next volume level, cycling PlayVolumeLevel from 0 up to
 * MaxVolumeLevel.
 */
package com.talrara.heqia.weclass.activity

class VolumeTaskRunnable internal constructor(private val animation: HqWeClassRecordActivity.HqWeClassMicoPhoneAnimation) : Runnable {
    override fun run() {
        // With MaxVolumeLevel 2, the levels shown run 0, 1, 2, 0, and so on.
        if (animation.PlayVolumeLevel > animation.MaxVolumeLevel) {
            animation.PlayVolumeLevel = 0
        }
        animation.onVolumeChanged?.invoke(animation.getVolumeResId(animation.PlayVolumeLevel))
        animation.PlayVolumeLevel++
        animation.activity.fHandler.postDelayed(this, 100)
    }
}
