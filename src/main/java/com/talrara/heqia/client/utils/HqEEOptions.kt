/*
 * Exposes typed settings as properties over the key-based GetParam and SetParam calls of
 * HqOptionBase. Each property pairs one key with a default and casts the stored value back to its
 * type, so a value of another type under that key throws on read. The constructor is private, so
 * callers use the single shared instance, which the companion creates lazily. The list mode is
 * stored as its enum ordinal, and setting the background-task flag also calls an optional
 * listener.
 */
package com.talrara.heqia.client.utils

import com.talrara.heqia.core.utils.HqOptionBase

class HqEEOptions private constructor():HqOptionBase(){

    var user:String
        get(){
            return GetParam("User","") as String
        }
        set(value){
            SetParam("User",value)
        }
    var pass:String
        get(){
            return GetParam("Pass","") as String
        }
        set(value){
            SetParam("Pass",value)
        }

    var appListMode:HqAppListMode
        get(){
            val modes=HqAppListMode.values()
            // Uses the stored ordinal as an index into the enum values: the default 0 gives
            // ListView, and a stored 1 gives GridView.
            return modes[GetParam("applistmode",0) as Int]
        }
        set(value){
            SetParam("applistmode",value.ordinal)
        }

    var IMEI:String
        get(){
            return GetParam("Imei","") as String
        }
        set(value){
            SetParam("Imei",value)
        }

    var IsBackgroundTaskEnabled:Boolean
        get(){
            return GetParam("IsBackgroundTaskEnabled",false) as Boolean
        }

        set(value){
            SetParam("IsBackgroundTaskEnabled",value)
            // The listener runs after the new value is stored and fires on every assignment, even
            // when the value is unchanged.
            if(onBackTaskEnableChanged!=null) onBackTaskEnableChanged!!(value)
        }
    var onBackTaskEnableChanged:((Boolean)->Unit)?=null

    var canAutoLogin:Boolean
        get(){
            return GetParam("CanAutoLogin",true) as Boolean
        }
        set(value){
            SetParam("CanAutoLogin",value)
        }

    var IsNewPlatform:Boolean
        get(){
            return GetParam("IsNewPlatform",false) as Boolean
        }
        set(value){
            SetParam("IsNewPlatform",value)
        }

    var CurrentEnterpriseCode:String
        get(){
            return GetParam("CurrentEnterpriseCode","") as String
        }
        set(value){
            SetParam("CurrentEnterpriseCode",value)
        }

    var splashFile:String
        get(){
            return GetParam("SplashFile","") as String
        }
        set(value){
            SetParam("SplashFile",value)
        }

    companion object {
        private var FInstance:HqEEOptions?=null
        @get:JvmName("getInstanceVar") @set:JvmName("setInstanceVar")
        var Instance: HqEEOptions? get() = instance; set(value) { FInstance = value }
        @JvmStatic fun getInstance(): HqEEOptions? = instance
        @get:JvmName("getInstanceVal") @set:JvmName("setInstanceVal")
        public var instance: HqEEOptions
            get(){
                // Creates the instance on the first read, so this getter, Instance and getInstance
                // never return null.
                if(FInstance==null) FInstance= HqEEOptions()
                return FInstance as HqEEOptions
            }
            set(value){
                // Goes through the Instance setter, which writes FInstance, so later reads return
                // the replacement.
                HqEEOptions.Instance=value
            }
    }

    enum class HqAppListMode{
        ListView,
        GridView
    }
}
