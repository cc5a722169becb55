/*
 * Posted runnable that reports a live connection by passing true to the activity's
 * onBleConnectChanged.
 */
package com.talrara.classroom

class BleListenerConnectedRunnable(private val listener:HqStudentClassCoachActivity.BleListener):Runnable{

    override fun run() {
        listener.activity.onBleConnectChanged(true)
    }
}
