/*
 * Converts the received string with DataConverter and passes the result, with size, to the live
 * fragment's draw handler; both must be non-null.
 */
package com.talrara.classroom

import codec.DataConverter

class BleListenerDataReceivedRunnable(private val listener:HqStudentClassCoachActivity.BleListener,private val data:String,private val size:Int):Runnable{

    override fun run() {
        listener.activity.FStudentLiveFragment!!.drawHandler!!.sendData2Edit(DataConverter().convertData(data),size)
    }
}
