/*
 * Sets up the application process. On creation it records itself as the shared instance,
 * initialises xUtils and Fresco, passes options from manifest meta-data to HqOptions, and starts
 * DebugTool only when a debugger is attached. It also builds folder paths under external storage
 * and creates those folders on demand.
 */
package com.talrara.heqia.core

import android.app.Application
import android.content.pm.PackageManager
import android.os.Debug
import android.os.Environment
import android.util.Log

import com.talrara.heqia.HqOptions
import com.facebook.drawee.backends.pipeline.Fresco

import io.github.a.a.DebugTool

import java.io.File

import org.xutils.x

open public class HqEEApplication : Application() {
    public override fun onCreate() {
        super.onCreate()

        // The instance is stored first, so code reached from the later setup steps can already
        // read it.
        FInstance =this
        x.Ext.init(this)

        Fresco.initialize(this)

        var appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        var item = appInfo?.metaData?.getString("heqia.option.items")
        // The meta-data value is split on semicolons, so a;b passes two items to HqOptions.init. A
        // missing entry leaves Items null, and init is skipped.
        var Items = item?.split(";")?.toTypedArray()
        if(Items!=null)
        {
            HqOptions.init(*Items)
        }

        if(Debug.isDebuggerConnected())
            DebugTool.with(this).start()
    }

    public fun GetVersion():String{
        return packageManager.getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS).versionName
    }

    public fun GetAppStoragePath(): String{
        var Folder=Environment.getExternalStorageDirectory().toString()+"/talrara/heqiaee/client"
        var dirFile= File(Folder)
        if (!dirFile.exists()) {
            // A failed mkdirs is only logged, and the path is returned whether or not the folder
            // exists.
            if (!dirFile.mkdirs()) {
                Log.e("Error", "create folder error")
            }
        }

        return Folder
    }

    public fun GetAppDbPath(user: String): String{
        // Each user gets its own folder, so user u1 maps to the database/u1 folder.
        var Folder=Environment.getExternalStorageDirectory().toString()+"/talrara/heqiaee/database/"+user
        var dirFile= File(Folder)
        if (!dirFile.exists()) {
            if (!dirFile.mkdirs()) {
                Log.e("Error", "create folder error")
            }
        }

        return Folder
    }

    companion object {
        private var FInstance: HqEEApplication?=null
        @get:JvmName("getInstanceVar") @set:JvmName("setInstanceVar")
        var Instance: HqEEApplication? get() = FInstance; set(value) { FInstance = value }
        @JvmStatic fun getInstance(): HqEEApplication? = FInstance
        @get:JvmName("getInstanceVal") @set:JvmName("setInstanceVal")
        public var instance: HqEEApplication?
        get(){
            return FInstance
        }
        set(value){
            Instance=value
        }
    }


}
