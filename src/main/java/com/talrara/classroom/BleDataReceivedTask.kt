/*
 * Runnable that converts the received BLE data and passes it, with its size, to the coach
 * fragment's draw handler.
 */
package com.talrara.classroom

import codec.DataConverter

class BleDataReceivedTask(val listener: HqTeacherClassCoachActivity.BleListener, val data : String, val size : Int): Runnable {
    override fun run() {
        // Both the fragment and its draw handler must be non-null, or the assertions throw.
        val draw = listener.activity.FTeacherCoachFragment!!.DrawHandler!!
        draw.sendData2Edit(DataConverter().convertData(data), size)
    }
}
