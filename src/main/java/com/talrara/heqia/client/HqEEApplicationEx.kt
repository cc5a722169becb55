package com.talrara.heqia.client

import android.content.Context
import android.telephony.TelephonyManager
import android.text.TextUtils
import com.talrara.heqia.client.utils.HqEEOptions
import com.talrara.heqia.core.HqEEApplication
import java.util.UUID

class HqEEApplicationEx : HqEEApplication() {
  override fun onCreate() {
    super.onCreate()
    // Until this runs, instance reads return null.
    FInstance = this
  }

  companion object {
    private var FInstance: HqEEApplicationEx? = null

    // Reads always return the instance registered in onCreate
    @get:JvmName("getInstanceVal")
    var instance: HqEEApplicationEx? = null
      get() = FInstance
    fun getInstance(): HqEEApplicationEx? = FInstance
  }

  // A random id kept in the options stands in for the device IMEI
  var imei: String = ""
    get() {
      // The first read creates and saves the id, so later reads return the same value.
      var id = HqEEOptions.instance!!.IMEI
      if(TextUtils.isEmpty(id)) {
        id = UUID.randomUUID().toString()
        HqEEOptions.instance!!.IMEI = id
      }

      return id
    }

  var Imsi: String = ""
    get() {
      val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
      // A null subscriberId becomes an empty string.
      return telephonyManager.subscriberId ?: ""
    }

}
