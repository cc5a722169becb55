/*
 * Posted runnable that reports a lost connection by passing false to onBleConnectChanged.
 */
package com.talrara.classroom

class BleListenerDisconnectedRunnable(private val listener:HqStudentClassCoachActivity.BleListener):Runnable{

    override fun run() {
        listener.activity.onBleConnectChanged(false)
    }
}
