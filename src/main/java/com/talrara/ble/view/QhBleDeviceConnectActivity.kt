/*
 * Lists the pens the device manager knows, asks the manager to link the one tapped, and keeps a
 * status label in step with the link state that the bound BLE service reports. onCreate builds the
 * list from a snapshot of the manager's devices and then binds the service. Once the service is
 * bound, the listener is registered and the label is set from isConnected; later changes arrive
 * through the listener. onDestroy unregisters the listener before unbinding, so the service is not
 * left holding a callback into a finished screen.
 */
package com.talrara.ble.view

import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.support.v7.app.AppCompatActivity
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.talrara.ble.IHqBleCore
import com.talrara.ble.IHqBleListener
import com.talrara.ble.R
import com.talrara.ble.core.QhNoteDevice
import com.talrara.ble.core.QhNoteDeviceManager
import com.talrara.ble.service.HqBleService

/**
 * Lists the pens found, links the one tapped and shows whether a pen is linked. It leaves the link
 * up when it closes, for the drawing screen it was opened from.
 */
class QhBleDeviceConnectActivity : AppCompatActivity() {
    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected; onDestroy
     * unregisters only while it is set.
     */
    private var FBleCore: IHqBleCore? = null
    /**
     * Snapshot taken once in onCreate; list positions index straight into it, so it must stay in
     * step with the adapter.
     */
    private var FDevices: List<BluetoothDevice> = emptyList()
    private var FTxtStatus: TextView? = null

    private val FBleListener = object : IHqBleListener.Stub() {
        override fun OnStateChanged(state: Int) {
            // Only the STATE_CONNECTED ordinal counts as linked; every other state shows the
            // unlinked text.
            val connected = state == QhNoteDevice.QhNoteBoardState.STATE_CONNECTED.ordinal
            // AIDL callbacks arrive on a binder thread, and the label may only be changed on the
            // UI thread.
            runOnUiThread { ShowState(connected) }
        }

        // The remaining callbacks carry nothing this screen shows, so they are left empty.
        override fun OnPenAction(code: Int) {}
        override fun OnDataReceived(data: String?, date: Int) {}
        override fun OnShouldTurnPage() {}
        override fun OnGetCleanStorageResult(success: Boolean) {}
        override fun OnGetCmdResponse(cmd: Int, result: Int) {}
        override fun OnParseDataError(error: Byte) {}
        override fun OnSyncDataCanceled() {}
        override fun OnSyncDataCompleted(data: String?) {}
        override fun OnSyncDataError() {}
    }

    private val FBleServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            FBleCore = IHqBleCore.Stub.asInterface(service)
            // Registering first and then reading isConnected makes the label right even if the pen
            // was linked before this screen opened.
            FBleCore!!.addListener(FBleListener)
            ShowState(FBleCore!!.isConnected())
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Called when the service process is lost; the label keeps its last text.
            FBleCore = null
        }
    }

    private fun ShowState(connected: Boolean) {
        // Runs on the UI thread. FTxtStatus is set in onCreate before the service is bound, so it
        // is ready for the first callback.
        FTxtStatus!!.setText(if (connected) R.string.ble_connected else R.string.ble_unconnected)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ble_device_connect)
        FTxtStatus = findViewById(R.id.tv_status) as TextView

        val manager = QhNoteDeviceManager.getInstance(this)
        FDevices = manager.getDevices()
        val list = findViewById(R.id.lv_devices) as ListView
        // A device that reports no name shows its address instead.
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, FDevices.map { it.name ?: it.address })
        // The service reports the new state to FBleListener.
        list.setOnItemClickListener { _, _, position, _ -> manager.connect(FDevices[position]) }

        val intent = Intent(this, HqBleService::class.java)
        // Setting the package keeps the intent aimed at this app's own service.
        intent.`package` = packageName
        // BIND_AUTO_CREATE starts the service if it is not running; the binding lasts until
        // onDestroy.
        bindService(intent, FBleServiceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        // Skipped when the service never connected. Unbinding still follows, and the link itself
        // is left up.
        FBleCore?.removeListner(FBleListener)
        unbindService(FBleServiceConnection)
        super.onDestroy()
    }
}
