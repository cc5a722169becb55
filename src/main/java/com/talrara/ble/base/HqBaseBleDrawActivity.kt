/*
 * Base activity for BLE screens. onCreate calls SetContentView, then SetupActivity to colour the
 * status bar, then binds to HqBleService. When the binder arrives, it registers the subclass's
 * listener, reports the current connection state through onBleConnectChanged, and asks the core to
 * connect if it is not connected. If the service connection is lost, it binds again a limited
 * number of times. onDestroy unregisters the listener, disconnects, cancels any pending reconnect
 * and unbinds. Subclasses supply the layout, the listener and the connection callback.
 */
package com.talrara.ble.base

import android.annotation.TargetApi
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import com.talrara.ble.IHqBleCore
import com.talrara.ble.IHqBleListener
import com.talrara.ble.R
import com.talrara.ble.service.HqBleService

abstract class HqBaseBleDrawActivity : AppCompatActivity() {
    private fun StartBleService() {
        val intent = Intent(this, HqBleService::class.java)
        intent.`package` = packageName
        bindService(intent, FBleServiceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * 初始化Android 5.0 MaterialDesign 状态栏样式
     */
    protected open fun InitMaterialStatusBar() {
        InitMaterialStatusBar(ContextCompat.getColor(this, R.color.colorPrimary))
    }

    /**
     * 初始化Android 5.0 MaterialDesign 状态栏样式
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected open fun InitMaterialStatusBar(color: Int) {
        // statusBarColor exists only from API 21. Clearing the translucent flag and drawing system
        // bar backgrounds are needed for the colour to show. Older versions are left unchanged.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

            window.statusBarColor = color
        }
    }

    protected abstract fun SetContentView()

    /**
     * 设置 Actionbar
     */
    protected open fun SetupActionbar(toolbarId: Int) {
        FToolBar = findViewById(toolbarId) as Toolbar

        setSupportActionBar(FToolBar)

        val dar = supportActionBar
        // Right after setSupportActionBar the action bar is non-null. The up arrow is shown and
        // the built-in title is hidden.
        dar!!.setDisplayHomeAsUpEnabled(true)
        dar.setDisplayShowTitleEnabled(false)
    }

    protected open fun SetupActivity() {
        InitMaterialStatusBar()
    }

    /**
     * Called once to register the listener when the service connects, and again in onDestroy to
     * unregister it.
     */
    protected abstract fun getBleListener(): IHqBleListener.Stub

    protected var FToolBar: Toolbar? = null
    private var FBleCore: IHqBleCore? = null

    /**
     * Handler() with no arguments uses the looper of the thread that constructs the activity. The
     * same handler is exposed three ways for Java and Kotlin callers.
     */
    @JvmField val FHandler = Handler()
    fun getFHandler(): Handler = FHandler
    @get:JvmName("fHandlerProp") val fHandler: Handler get() = FHandler
    private var FSeviceConnectRetryTimes = 0
    /**
     * Posted only while FBleCore is non-null, so the forced unwraps hold. It calls connect only if
     * the core reports it is disconnected.
     */
    private val FReconnectRunnable = Runnable {
        if (!FBleCore!!.isConnected())
            FBleCore!!.connect()
    }
    private val FBleServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            FBleCore = IHqBleCore.Stub.asInterface(service)

            FBleCore!!.addListener(getBleListener())

            onBleConnectChanged(FBleCore!!.isConnected())

            if (!FBleCore!!.isConnected())
                FBleCore!!.connect()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // The counter is never reset during the activity's life. Losses 1 through 9 each
            // trigger a new bind, and from the tenth loss on nothing is retried.
            FSeviceConnectRetryTimes += 1
            if (FSeviceConnectRetryTimes < 10)
                StartBleService();
        }
    }

    protected abstract fun onBleConnectChanged(connected: Boolean)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (FBleCore != null) {
            // Every activity result posts another delayed reconnect 500 ms later. The
            // removeCallbacks call in onDestroy cancels all of them that are still pending.
            FHandler.postDelayed(FReconnectRunnable, 500)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        SetContentView()
        SetupActivity()

        StartBleService()
    }

    override fun onDestroy() {
        // FBleCore stays null if the service never connected. In that case only the handler
        // cleanup and the unbind run.
        if (FBleCore != null) {
            FBleCore!!.removeListner(getBleListener())
            FBleCore!!.disconnect()
        }

        FHandler.removeCallbacks(FReconnectRunnable)
        unbindService(FBleServiceConnection)
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Home finishes the activity with any shared-element transition. The item is still passed
        // to super, and super's result is returned.
        when (item!!.itemId) {
            android.R.id.home ->
                supportFinishAfterTransition()
        }

        return super.onOptionsItemSelected(item)
    }
}
