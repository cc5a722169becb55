package com.talrara.ble.core

import android.bluetooth.BluetoothDevice
import android.content.Context
import blepen.BlePen

/**
 * The app's access to the pen SDK: the pens found, the pen linked now, and linking the pen chosen
 * last, whose address is kept in QhOptions.
 */
class QhNoteDeviceManager private constructor(context: Context) {
    private val FOptions = QhOptions.getInstance(context)

    fun getDevices(): List<BluetoothDevice> {
        return BlePen.scan()
    }

    /** The linked pen, or null while none is linked. */
    fun getBluetoothDevice(): BluetoothDevice? {
        return BlePen.getLinkedDevice()
    }

    /**
     * Links the given pen and remembers it; with null, links the pen remembered last. Returns
     * false when there is none or it is not in range.
     */
    fun connect(device: BluetoothDevice?): Boolean {
        if (device != null)
            FOptions.SetParam(KEY_LAST_DEVICE, device.address)
        val address = FOptions.GetParam(KEY_LAST_DEVICE, "") as String
        return address.isNotEmpty() && BlePen.connect(address)
    }

    fun disconnect() {
        BlePen.disconnect()
    }

    fun setListener(listener: BlePen.Listener?) {
        BlePen.setListener(listener)
    }

    companion object {
        private const val KEY_LAST_DEVICE = "LastBleDevice"

        // The state lives in the SDK and the preferences, so each call only wraps them.
        @JvmStatic
        fun getInstance(context: Context): QhNoteDeviceManager {
            return QhNoteDeviceManager(context)
        }
    }
}
