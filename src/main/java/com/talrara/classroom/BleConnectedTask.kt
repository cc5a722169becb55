/*
 * Runnable that tells the listener's activity the BLE link is now connected.
 */
package com.talrara.classroom

class BleConnectedTask(val listener: HqTeacherClassCoachActivity.BleListener) : Runnable {
    override fun run() {
        listener.activity.onBleConnectChanged(true)
    }
}
