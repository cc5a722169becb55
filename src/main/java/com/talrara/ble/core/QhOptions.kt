package com.talrara.ble.core

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

/**
 * Settings of the pen module, kept in the app's default SharedPreferences. The type of a value
 * follows the type of the default given to GetParam and of the value given to SetParam.
 */
class QhOptions private constructor(context: Context) {
    private val FPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)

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

    companion object {
        // The preferences object is cached by the system, so each call only wraps it.
        @JvmStatic
        fun getInstance(context: Context): QhOptions {
            return QhOptions(context)
        }
    }
}
