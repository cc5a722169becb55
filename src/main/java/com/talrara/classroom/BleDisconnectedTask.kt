/*
 * Runnable that tells the listener's activity the BLE link is now disconnected.
 */
package com.talrara.classroom

class BleDisconnectedTask(val listener: HqTeacherClassCoachActivity.BleListener) : Runnable {
    override fun run() {
        listener.activity.onBleConnectChanged(false)
    }
}
