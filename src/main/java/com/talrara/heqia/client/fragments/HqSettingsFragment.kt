/*
 * Loads the settings screen from the pref_settings resource in onCreate, then wires the
 * preferences in it to callbacks that the host assigns before creation. InitPreferListener looks
 * preferences up by key, so it must run after addPreferencesFromResource. It ends by invoking
 * OnReady, which is where the host can call AddCustomSettings to append per-app entries. Clearing
 * the cache, showing enterprise info and opening an app's page are forwarded to OnClearCache,
 * OnShowEnterpriseInfo and onshowpref rather than handled here. The device info entry is taken off
 * the screen at setup and only returns through a tap sequence on About.
 */
package com.talrara.heqia.client.fragments

import android.os.Bundle
import android.preference.Preference
import android.preference.PreferenceCategory
import android.preference.PreferenceGroup
import android.preference.SwitchPreference
import com.talrara.heqia.base.HqOptionItem
import com.talrara.heqia.os.HqPlatformCore
import com.talrara.heqia.client.HqEEApplicationEx
import com.talrara.heqia.client.R
import com.talrara.heqia.client.controls.HqButtonPreference
import com.talrara.heqia.core.HqEEApplication

class HqSettingsFragment:HqBaseSettingsFragment(){
    var OnReady: ((HqSettingsFragment) -> Unit)? = null;
    var OnClearCache: (() -> Unit)? = null;
    var OnShowEnterpriseInfo: (() -> Unit)? = null;


    /**
     * Adds one entry per distinct appId among items whose theApp is set, using the first such
     * item's name and description. For example, items for apps a, a and b give two entries.
     * Tapping an entry passes its appId to onshowpref. An empty category is removed from the
     * screen.
     */
    fun AddCustomSettings(items: List<HqOptionItem>,onshowpref:(String)->Unit)
    {
        val appSettings = findPreference("appsettings") as PreferenceCategory;

        // groupBy is used only for its distinct keys; the grouped lists are ignored and the first
        // matching item is looked up again.
        items.filter { it.theApp != null }.groupBy { it.appId }.forEach { (group, _) ->
            val theApp = items.first { t->t.appId==group && t.theApp!=null }.theApp!!;
            val item = Preference(activity);
            item.title=theApp.name;
            item.summary=theApp.desc;
            item.setOnPreferenceClickListener {

                onshowpref(group);
                true;
            }
            appSettings.addPreference(item);

        }
        if(appSettings.preferenceCount<=0)
        {
            preferenceScreen.removePreference(appSettings);
        }
    }

    private fun InitPreferListener()
    {
        val pref_autologin = findPreference("CanAutoLogin") as SwitchPreference;
        ShowPrefSummary(pref_autologin);
        pref_autologin.setOnPreferenceClickListener {
            ShowPrefSummary(pref_autologin);
            false;
        }

        val pref_backtask = findPreference("IsBackgroundTaskEnabled") as SwitchPreference;
        ShowPrefSummary(pref_backtask);
        pref_backtask.setOnPreferenceClickListener {
            ShowPrefSummary(pref_backtask);
            false;
        }


        val pref_clear = findPreference("ClearCache") as HqButtonPreference?;
        pref_clear?.ButtonTitle=getString(R.string.pref_clearcache);

        pref_clear?.OnButtonClicked = {
            OnClearCache?.invoke();
        };

        val pref_enterprise = findPreference("SelectEnterprise");
        pref_enterprise?.summary=getString(R.string.current_enterprise,HqPlatformCore.instance!!.Product!!.Product);
        pref_enterprise?.setOnPreferenceClickListener {
            OnShowEnterpriseInfo?.invoke();
            false;
        };


        val pref_advanced = findPreference("advanced") as PreferenceGroup;
        val pref_devices = findPreference("PrefDeviceInfo");
        pref_devices.summary="IMEI: ${HqEEApplicationEx.instance!!.imei}\r\nIMSI: ${HqEEApplicationEx.instance!!.Imsi}";

        // These locals are captured by the About click listener below, so the tap count and window
        // start persist across clicks.
        var clickTimes = 0;
        var time = System.currentTimeMillis();

        val pref_about = findPreference("PrefAbout");
        val fShowVerInfo = fun(bDetail:Boolean){

            if(bDetail)
            {
                pref_about.summary = "V${HqEEApplication.instance!!.GetVersion()}, Build at 2018-07-03 17:27:10";
            }
            else
            {
                pref_about.summary = "V${HqEEApplication.instance!!.GetVersion()}";
            }
        };
        fShowVerInfo(false);
        // Repeated taps on "About" within two seconds show build details (3 taps) and reveal the device info entry (10 taps).
        pref_about.setOnPreferenceClickListener {
            // Example: the first tap starts a 2000 ms window. Taps 3 to 9 inside that window show
            // the detailed version. The 10th tap resets the count to 0, which restores the short
            // version, and re-adds the device entry if it is absent. A tap after the window zeroes
            // the count, so the next tap starts over.
            if(clickTimes==0)
            {
                time = System.currentTimeMillis();
                fShowVerInfo(false);
            }
            clickTimes++;
            if(System.currentTimeMillis()-time<2000)
            {
                if(clickTimes>=10)
                {
                    clickTimes=0;
                    if(pref_advanced.findPreference("PrefDeviceInfo")==null)
                    {
                        pref_advanced.addPreference(pref_devices);
                    }
                }
            }
            else
                clickTimes=0;

            fShowVerInfo(clickTimes>=3);
            true;
        }
        // Removed only after the lookup above, so the About listener can re-add this same instance
        // later.
        pref_advanced.removePreference(pref_devices);

        OnReady?.invoke(this);
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_settings);
        InitPreferListener();
    }

}
