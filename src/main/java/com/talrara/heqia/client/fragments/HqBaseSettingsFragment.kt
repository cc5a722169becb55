/*
 * Base for the settings fragments, giving them one way to show a preference's current value as its
 * summary.
 */
package com.talrara.heqia.client.fragments

import android.preference.EditTextPreference
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.SwitchPreference

import com.talrara.heqia.client.R

abstract class HqBaseSettingsFragment : PreferenceFragment() {

    /**
     * When currentValue has the type the preference stores, it is written in first, so the summary
     * shows the new value during a change callback, before the value is saved. A switch shows the
     * on or off string, an edit-text shows its text, and a list shows the label of its selected
     * entry. Any other preference type is left untouched.
     */
    protected fun ShowPrefSummary(preference: Preference, currentValue: Any? = null) {
        if (preference is SwitchPreference) {
            if (currentValue is Boolean) {
                preference.isChecked = currentValue
            }
            preference.summary = getString(if (preference.isChecked) R.string.on else R.string.off)
        } else if (preference is EditTextPreference) {
            if (currentValue is String) {
                preference.text = currentValue
            }
            preference.summary = preference.text
        } else if (preference is ListPreference) {
            if (currentValue is String) {
                preference.value = currentValue
            }
            preference.summary = preference.getEntry()
        }
    }
}
