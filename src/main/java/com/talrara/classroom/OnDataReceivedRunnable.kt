/*
 * Converts a received BLE payload with a new DataConverter and hands it, with its size, to the
 * live fragment's DrawHandler.
 */
package com.talrara.classroom

import codec.DataConverter

// Forwards received BLE data to the fragment's draw handler.
class OnDataReceivedRunnable(private val listener: HqTeacherClassLiveActivity.BleListener,
                             private val data: String,
                             private val size: Int) : Runnable {
    override fun run() {
        // Throws if the fragment or its DrawHandler is still null when this runs.
        listener.activity.FTeacherLiveFragment!!
                .DrawHandler!!
                .sendData2Edit(DataConverter().convertData(data), size)
    }
}
