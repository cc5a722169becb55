package com.talrara.classroom

import a.a_2

/**
 * Forwards one received data string and its size to the live fragment's draw handler.
 */
class BleListenerDataReceivedRunnable(private val listener:HqStudentClassCoachActivity.BleListener,private val data:String,private val size:Int):Runnable{

    override fun run() {
        listener.activity.FStudentLiveFragment!!.getDrawHandler()!!.sendData2Edit(a_2().a(data),size)
    }
}
