/*
 * Loads a fixed preference XML, renames its "theappsettings" category with the constructor name,
 * and then fills that category with preferences built by reflection from HqOptionItem entries.
 * Each item's prefClass must name a Preference subclass with a constructor taking only Context.
 * Items whose defValue is null are skipped, and items that fail to build are logged and dropped.
 * Each added preference shows its value as its summary through ShowPrefSummary, both at creation
 * and on every change, and the category is removed if it ends up empty.
 */
package com.talrara.heqia.client.fragments

import android.content.Context
import android.os.Bundle
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceCategory
import android.util.Log

import com.talrara.heqia.base.HqOptionItem
import com.talrara.heqia.client.R

class HqAppSettingsFragment(name:String, items: MutableList<HqOptionItem>) : HqBaseSettingsFragment() {
    /**
     * With no items, AddCustomSettings adds nothing, so the category is kept only if the XML
     * itself puts preferences in it.
     */
    constructor() : this("", mutableListOf())
    private val FItems = items
    private val FCategory = name

    private fun CreatePreference(item: HqOptionItem): Preference? {
        try {
            // A missing class, a missing constructor or a failed cast is caught below, and the
            // item is dropped with a null result.
            val obj = Class.forName(item.prefClass).getConstructor(Context::class.java).newInstance(activity)
            val p = obj as Preference

            p.title = item.title
            p.summary = item.subTitle
            p.key = item.key
            p.setDefaultValue(item.defValue)
            if (p is ListPreference) {
                // Map keys become the displayed entries and map values the stored values, paired
                // in the map's iteration order.
                p.entries = item.items.keys.toTypedArray()
                p.entryValues = item.items.values.toTypedArray()
            }

            Log.e("exception", "create preference ${item.title} ok.")
            return p
        } catch (ex: Exception) {
            Log.e("exception", "${ex}")
            return null
        }
    }

    fun AddCustomSettings(items: MutableList<HqOptionItem>) {
        val c = findPreference("theappsettings") as PreferenceCategory

        for (item in items) {
            if (item.defValue != null) {
                val p = CreatePreference(item)

                p?.let {
                    c.addPreference(p)
                    p.setOnPreferenceChangeListener(object : Preference.OnPreferenceChangeListener {
                        // Updates the summary with the incoming value first; returning true lets
                        // the change be saved.
                        override fun onPreferenceChange(preference: Preference?, value: Any?): Boolean {
                            ShowPrefSummary(preference!!, value)
                            Log.e("exception", "[CustomPref=${item.title}]value=$value")
                            return true
                        }

                    })
                    //pickup settings and show it as preference summary value.
                    ShowPrefSummary(p)
                }
            }
        }
        // Keeps the screen free of an empty, titled category header.
        if (c.preferenceCount <= 0) {
            preferenceScreen.removePreference(c)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.pref_appsettings)
        var c: Preference = findPreference("theappsettings")

        c.setTitle(FCategory)
        AddCustomSettings(FItems)
    }
}
