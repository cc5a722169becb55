package com.talrara.classroom

// Runnables used by the BLE listener when connection state changes.
class BleConnectedRunnable(private val listener: HqTeacherClassLiveActivity.BleListener) : Runnable {
    override fun run() {
        // Reports the connected state; BleDisconnectedRunnable passes false instead.
        listener.activity.onBleConnectChanged(true)
    }
}
