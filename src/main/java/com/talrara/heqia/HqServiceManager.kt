/*
 * Keeps one shared manager that binds to services in the app's own package by intent action and
 * hands each caller a typed interface. GetService records the context and binds; on connection it
 * turns the binder into the interface through that interface's Stub class and passes it to the
 * callback. Each binding is kept by action so that Destroy can unbind them all.
 */
package com.talrara.heqia

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import java.lang.reflect.Type

class HqServiceManager private constructor() {

    private var FContext: Context? = null
    /**
     * Keyed by action: a second GetService with the same action replaces the entry, so Destroy
     * then unbinds only the newer connection.
     */
    private val FServices = LinkedHashMap<String, Pair<Context, ServiceConnection>>()

    fun Destroy() {
        // FContext is set only by GetService, so Destroy does nothing before the first bind.
        if(FContext != null)
            for ((context, s) in FServices.values) {
                // Each connection is unbound through the context that bound it. Each unbind
                // failure is swallowed so the remaining connections are still unbound.
                try {
                    context.unbindService(s)
                }
                catch (e: Exception){

                }
            }

    }

    fun <T> GetService(context: Context, action: String, type: Type, callback: (service: T)->Unit) {
        FContext = context

        val intent = Intent(action)

        // Restricts the action intent to this app's package, so it resolves only to this app's own
        // services.
        intent.setPackage(context.packageName)

        val reconnect = { conn: ServiceConnection ->
            context.bindService(intent, conn, Context.BIND_AUTO_CREATE)
        }

        var conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                // the AIDL interface's generated Stub class provides asInterface(IBinder)
                val classname = (type as Class<*>).name
                // For an interface class a.b.IFoo this loads a.b.IFoo$Stub; type must be a Class
                // or the cast throws. asInterface is static, so it is invoked with a null
                // receiver.
                val stub = Class.forName("" + classname + "\$Stub")
                val asInt = stub.getDeclaredMethod("asInterface", IBinder::class.java)
                val service = asInt.invoke(null, binder) as T

                callback(service)
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                // Rebinds with this same connection, so the callback runs again with a new
                // interface once the service is back.
                reconnect(this)
            }
        }

        context.bindService(intent, conn, Context.BIND_AUTO_CREATE)
        FServices[action] = Pair(context, conn)
    }

    companion object {
        private var FInstance: HqServiceManager? = null

        /**
         * Renames the property getter so it does not clash on the JVM with the explicit
         * getInstance below.
         */
        @get:JvmName("getInstanceVar")
        var Instance: HqServiceManager? = FInstance
            get() {
                if (HqServiceManager.FInstance == null)
                    HqServiceManager.FInstance = HqServiceManager()
                return HqServiceManager.FInstance
            }
        @JvmStatic fun getInstance(): HqServiceManager? = Instance
    }


}
