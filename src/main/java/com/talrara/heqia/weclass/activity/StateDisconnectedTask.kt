/*
 * Tells the activity the BLE connection dropped by calling onBleConnectChanged(false).
 */
package com.talrara.heqia.weclass.activity

class StateDisconnectedTask(private val listener: HqWeClassRecordActivity.BleListener) : Runnable {

    override fun run() {
        listener.activity.onBleConnectChanged(false)
    }

}
