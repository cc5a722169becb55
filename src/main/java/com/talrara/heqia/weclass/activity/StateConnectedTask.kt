/*
 * Tells the activity the BLE connection is up by calling onBleConnectChanged(true).
 */
package com.talrara.heqia.weclass.activity

class StateConnectedTask(private val listener: HqWeClassRecordActivity.BleListener) : Runnable {

    override fun run() {
        listener.activity.onBleConnectChanged(true)
    }

}
