/*
 * Tells the activity the BLE link dropped by passing false.
 */
package com.talrara.classroom

class BleDisconnectedRunnable(private val listener: HqTeacherClassLiveActivity.BleListener) : Runnable {
    override fun run() {
        listener.activity.onBleConnectChanged(false)
    }
}
