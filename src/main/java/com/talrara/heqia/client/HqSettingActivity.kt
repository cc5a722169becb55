/*
 * Shows either the general settings screen or the settings of one app, chosen by the "appidentify"
 * string extra of the launching intent. SetupActivity picks the mode. General mode wires the
 * logout confirmation and the fragment's callbacks, and its custom-preference callback relaunches
 * this activity with that extra to open app mode. Logout blanks the stored password, logs out of
 * the platform and closes every activity.
 */
package com.talrara.heqia.client

import android.app.AlertDialog
import android.preference.PreferenceFragment
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.talrara.heqia.HqOptions
import com.talrara.heqia.client.fragments.HqAppSettingsFragment
import com.talrara.heqia.client.fragments.HqSettingsFragment
import com.talrara.heqia.client.utils.HqActivityLauncher
import com.talrara.heqia.client.utils.HqEEOptions
import com.talrara.heqia.os.HqPlatformCore
import com.talrara.hqcommon.HqBackableActivity

class HqSettingActivity : HqBackableActivity(){
    override fun SetContentView() {
        setContentView(R.layout.activity_setting)
    }

    private var FCurrFragment: PreferenceFragment? = null
    /**
     * Reuses this activity's own intent with the app id added, so the new instance opens in
     * app-settings mode instead of general mode.
     */
    val ShowCustomPreference:(String)->Unit = {
        theForm->
            intent.putExtra("appidentify",theForm)
            startActivity(intent)
    }

    private fun InitView(){
        val btnLogOut = findViewById<View>(R.id.btn_logout)
        btnLogOut.setOnClickListener {
            val dlg = AlertDialog.Builder(this)
            dlg.setTitle(R.string.title_logout)
            dlg.setMessage(R.string.confirm_logout)
            // Logout runs only after the user confirms; cancel just dismisses the dialog.
            dlg.setPositiveButton(R.string.ok,{
                _,_->
                    Logout()
            })
            dlg.setNegativeButton(R.string.cancel ,null)
            dlg.create().show()
        }
    }
    private fun ShowAppSettings(appIdentify:String){
        val logoutbtn = findViewById<View>(R.id.btn_logout)
        // The logout button is hidden even when no option item matches, in which case no fragment
        // is placed and the title is not changed.
        logoutbtn.visibility = View.GONE
        val optsinfo = HqOptions.getOptionItems().filter {
            it.appId == appIdentify
        }

        if(optsinfo.size>0){
            val firstObj = optsinfo.first()
            // All matches share the given appId, so the first one supplies the app name for both
            // the fragment and the toolbar title; a null theApp throws here.
            val theApp = firstObj.theApp!!
            val theFragment = HqAppSettingsFragment(theApp.name,optsinfo.toMutableList())
            val fmanager = this.fragmentManager
            val fTrans = fmanager.beginTransaction()
            fTrans.replace(R.id.prefsettings,theFragment)
            fTrans.commit()
            this.FCurrFragment = theFragment
            val txtToolTitle = findViewById(R.id.toolbartitle) as TextView
            txtToolTitle.text = this.getString(R.string.appsettings,theApp.name)
        }
    }
    private fun  ShowGeneralSettings() {
        val theFragment = HqSettingsFragment()
        val fmanager = this.fragmentManager
        val fTrans = fmanager.beginTransaction()
        fTrans.replace(R.id.prefsettings, theFragment)
        fTrans.commit()
        // commit() only schedules the transaction, so these callbacks are attached to the fragment
        // before the transaction runs.
        theFragment.OnReady = {
            theFragment.AddCustomSettings(HqOptions.getOptionItems(), this.ShowCustomPreference )
        }
        theFragment.OnClearCache = {
            Toast.makeText(this, R.string.cachecleared,Toast.LENGTH_LONG).show()
        }
        theFragment.OnShowEnterpriseInfo = {
            HqActivityLauncher.ShowProductInfoActivity(this)
        }
        FCurrFragment = theFragment
    }

    override fun SetupActivity() {
        super.SetupActivity()
        this.SetupActionbar(R.id.toolbar)
        val appIdentify = intent.getStringExtra("appidentify")
        // Both a missing and an empty extra select general mode.
        if(TextUtils.isEmpty(appIdentify)) {
            this.InitView()
            this.ShowGeneralSettings()
        }else{
            this.ShowAppSettings(appIdentify)
        }
    }

    fun Logout(){
        val opts = HqEEOptions.Instance!!
        // The password is blanked before the platform logout call; if getInstance() returns null,
        // only the activities are closed.
        opts.pass = ""
        HqPlatformCore.getInstance()?.Logout()
        HqActivityLauncher.FinishAllActivities()
        finish()
    }
}
