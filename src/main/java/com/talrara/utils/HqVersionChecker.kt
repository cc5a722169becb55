package com.talrara.utils

import com.talrara.heqia.os.HqPlatformCore
import org.json.JSONArray

class HqVersionChecker {
  companion object {
    /**
     * Asks the platform (Setting/GetCurrentVersions) for the current versions, a JSON array of
     * {PackageName, Version, Desc, Url}. The callback gets the entry of packageName when it is newer
     * than currentVersion; else null and a message (the server's error, or that this is the latest
     * version). It runs on the main thread, like every platform call.
     */
    fun CheckNewVersion(packageName: String, currentVersion: String, callback: (HqAppVersionInfo?, String?) -> Unit) {
      val platform = HqPlatformCore.getInstance()
      if (platform == null) {
        callback(null, null)
        return
      }
      platform.CallWebApi("Setting", "GetCurrentVersions", null, String::class.java) { s: String?, err: String? ->
        var info: HqAppVersionInfo? = null
        var msg = err
        if (s != null) {
          try {
            val list = JSONArray(s)
            for (i in 0 until list.length()) {
              val obj = list.getJSONObject(i)
              if (obj.optString("PackageName") == packageName && CompareVersion(obj.optString("Version"), currentVersion) > 0) {
                info = HqAppVersionInfo(obj.optString("Version"), obj.optString("Desc"), obj.optString("Url"))
              }
            }
            if (info == null) msg = "当前已是最新版本"
          } catch (e: Exception) {
            msg = e.message
          }
        }
        callback(info, msg)
      }
    }

    /**
     * Compares dotted versions part by part by their leading digits: "1.0.10.8703c" is newer than
     * "1.0.9", and a missing part counts as 0.
     */
    private fun CompareVersion(v1: String, v2: String): Int {
      val p1 = v1.split(".")
      val p2 = v2.split(".")
      for (i in 0 until Math.max(p1.size, p2.size)) {
        val n1 = if (i < p1.size) p1[i].takeWhile { it.isDigit() }.toIntOrNull() ?: 0 else 0
        val n2 = if (i < p2.size) p2[i].takeWhile { it.isDigit() }.toIntOrNull() ?: 0 else 0
        if (n1 != n2) return n1 - n2
      }
      return 0
    }
  }
}
