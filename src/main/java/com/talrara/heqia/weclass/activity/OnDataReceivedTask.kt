/*
 * Runnable that converts a received data string with DataConverter and passes the result, with its
 * size, to the activity's bleDrawHandler.
 */
package com.talrara.heqia.weclass.activity

import codec.DataConverter

class OnDataReceivedTask internal constructor(private val listener: HqWeClassRecordActivity.BleListener,
                                              private val data: String,
                                              private val size: Int) : Runnable {

    override fun run() {
        // Throws a NullPointerException if bleDrawHandler is still null.
        listener.activity.bleDrawHandler!!.sendData2Edit(DataConverter().convertData(data), size)
    }

}
