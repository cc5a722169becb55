package com.talrara.ble.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.RemoteException
import blepen.BlePen
import com.talrara.ble.IHqBleCore
import com.talrara.ble.IHqBleListener
import com.talrara.ble.core.QhNoteDevice
import com.talrara.ble.core.QhNoteDeviceManager
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Bound service between the pen and the drawing screens. It receives what the linked pen reports
 * and passes it to every listener added through IHqBleCore: link changes as QhNoteBoardState
 * ordinals, pen down and up as QhNotePenAction ordinals, each coordinate packet as a string of one
 * char per byte with its length, and the page key as a page turn.
 */
class HqBleService : Service(), BlePen.Listener {
    private val FListeners = CopyOnWriteArrayList<IHqBleListener>()
    private var FManager: QhNoteDeviceManager? = null
    private var FIsPenDown = false

    private val FCore = object : IHqBleCore.Stub() {
        override fun addListener(listener: IHqBleListener?) {
            if (listener != null && FindListener(listener) == null)
                FListeners.add(listener)
        }

        override fun removeListner(listener: IHqBleListener?) {
            val found = FindListener(listener)
            if (found != null)
                FListeners.remove(found)
        }

        override fun connect() {
            FManager!!.connect(null)
        }

        override fun disconnect() {
            FManager!!.disconnect()
        }

        override fun isConnected(): Boolean {
            return FManager!!.getBluetoothDevice() != null
        }
    }

    // A listener from another process arrives as a new proxy on each call, so it is matched by its
    // binder.
    private fun FindListener(listener: IHqBleListener?): IHqBleListener? {
        if (listener == null) return null
        return FListeners.firstOrNull { it.asBinder() == listener.asBinder() }
    }

    // A listener whose process is gone is dropped.
    private fun Broadcast(call: (IHqBleListener) -> Unit) {
        for (listener in FListeners) {
            try {
                call(listener)
            } catch (e: RemoteException) {
                FListeners.remove(listener)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        FManager = QhNoteDeviceManager.getInstance(this)
        FManager!!.setListener(this)
    }

    override fun onBind(intent: Intent?): IBinder {
        return FCore
    }

    override fun onDestroy() {
        FManager!!.setListener(null)
        FListeners.clear()
        super.onDestroy()
    }

    override fun onLinkChanged(connected: Boolean) {
        FIsPenDown = false
        val state = if (connected) QhNoteDevice.QhNoteBoardState.STATE_CONNECTED
                    else QhNoteDevice.QhNoteBoardState.STATE_DISCONNECTED
        Broadcast { it.OnStateChanged(state.ordinal) }
    }

    override fun onPacket(packet: ByteArray) {
        // Bit 0 of the first byte is the tip touching the board; its changes are the pen actions.
        val down = (packet[0].toInt() and 0x01) != 0
        if (down && !FIsPenDown)
            Broadcast { it.OnPenAction(QhNoteDevice.QhNotePenAction.Down.ordinal) }
        val data = String(packet, Charsets.ISO_8859_1)
        Broadcast { it.OnDataReceived(data, data.length) }
        if (!down && FIsPenDown)
            Broadcast { it.OnPenAction(QhNoteDevice.QhNotePenAction.Up.ordinal) }
        FIsPenDown = down
    }

    override fun onPageKey() {
        Broadcast { it.OnShouldTurnPage() }
    }
}
