package com.talrara.heqia.os

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.RemoteException
import android.util.Log

import com.talrara.heqia.base.HqUserBase
import com.talrara.heqia.base.IHqFileOnClickListener
import com.talrara.heqia.base.IHqPlatformCore
import com.talrara.heqia.base.IHqUserInfoProvider
import com.talrara.heqia.base.IHqUserInfoProvider2
import com.talrara.heqia.core.HqEEApplication
import com.talrara.heqia.core.enterprises.HqEnterpriseMgr
import com.google.gson.Gson

class HqPlatformService: Service() {
    private val Time = System.currentTimeMillis()

    /**
     * This binder is handed to every bound client, so all clients share one listener list.
     */
    private val FCore = object : IHqPlatformCore.Stub() {
        override fun Init(self: HqUserBase, enterprisecode: String, imei: String) {
            val em = HqEnterpriseMgr.getInstance()!!
            val e = em.FindEnterprise(enterprisecode)

            // An unknown enterprise code makes Init a silent no-op, and the core is left
            // uninitialised.
            if (e != null) {
                val app = HqEEApplication.getInstance()!!
                HqPlatformCore.RemoteInit(imei, app.GetVersion(), e, self)
                Log.e("exception", "Init service, user=" + HqPlatformCore.getInstance()!!.CurrUser)
            }
        }

        // Returns null when the platform core has not been created yet.
        override fun GetCurrUser(): HqUserBase? {
            val c = HqPlatformCore.getInstance()

            return c?.CurrUser
        }

        override fun GetUserById(id: Int, provider: IHqUserInfoProvider?) {
            val c = HqPlatformCore.getInstance()!!

            // The provider receives the user even when it is null, so callers must handle a failed
            // lookup.
            c.GetUserById(id, {user: HqUserBase?, code: String? ->
                if (user != null) {
                    Log.e("exception", "get userok: user=" + Gson().toJson(user))
                }

                provider?.OnGetUser(user)
            })
        }

        override fun GetUserByName(name: String, provider: IHqUserInfoProvider?) {
            val c = HqPlatformCore.getInstance()!!

            c.GetUserByName(name, {user: HqUserBase?, code: String? ->
                Log.e("exception", "the user=" + user?.NickName)
                if (user != null) {
                    Log.e("exception", "get userok: user=" + Gson().toJson(user))
                }
                provider?.OnGetUser(user)
            })
        }

        override fun GetUserByIds(ids: String, provider: IHqUserInfoProvider2?) {
            val c = HqPlatformCore.getInstance()!!

            // A failed lookup reaches the provider as no users, so the caller still gets a reply.
            c.GetUserByIds(ids, {users: List<HqUserBase>?, code: String? ->
                provider?.OnGetUsers((users ?: listOf()).toTypedArray())
            })
        }

        override fun GetUserByNames(names: String, provider: IHqUserInfoProvider2?) {
            val c = HqPlatformCore.getInstance()!!

            c.GetUserByNames(names, {users: List<HqUserBase>?, code: String? ->
                provider?.OnGetUsers((users ?: listOf()).toTypedArray())
            })
        }

        // Only one listener per listener class is registered
        override fun RegisterFileClickListner(listener: IHqFileOnClickListener) {
            var need = true
            // The first registered instance of a class wins. Later instances of the same class are
            // silently dropped. Listeners from other processes all arrive as the one proxy class,
            // so for them only the same binder counts as the same listener.
            listeners.forEach { each ->
                if (each.javaClass == listener.javaClass
                        && (listener.asBinder() is Binder || each.asBinder() == listener.asBinder())) {
                    need = false
                }
            }

            if (need) {
                listeners.add(listener)
            }
        }

        override fun HandleFileClick(fileExt: String, downloadUrl: String) {
            // Listeners are invoked in registration order, with the same extension and URL. A
            // listener whose process has died is passed over, and the others are still told.
            listeners.forEach { listener ->
                try {
                    listener.OnFileClick(fileExt, downloadUrl)
                } catch (e: RemoteException) {
                }
            }
        }

        private val listeners = ArrayList<IHqFileOnClickListener>()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return FCore as IBinder?
    }

    override fun onCreate() {
        super.onCreate()
    }
}
