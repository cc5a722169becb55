package com.talrara.heqia.core.utils

import android.content.SharedPreferences
import android.preference.PreferenceManager
import org.xutils.x

/**
 * Settings kept in the app's default SharedPreferences. The type of a value follows the type of
 * the default given to GetParam and of the value given to SetParam.
 */
abstract class HqOptionBase {
    private val FPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(x.app())

    fun GetParam(key: String, defaultValue: Any): Any {
        return when (defaultValue) {
            is Int -> FPreferences.getInt(key, defaultValue)
            is Boolean -> FPreferences.getBoolean(key, defaultValue)
            is Long -> FPreferences.getLong(key, defaultValue)
            is Float -> FPreferences.getFloat(key, defaultValue)
            else -> FPreferences.getString(key, defaultValue.toString())!!
        }
    }

    fun SetParam(key: String, value: Any) {
        val editor = FPreferences.edit()
        when (value) {
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }
}
