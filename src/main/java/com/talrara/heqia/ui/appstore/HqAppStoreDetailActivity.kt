/*
 * Shows one store app passed in through the "app" intent extra, lets the user run it when
 * installed, and installs or uninstalls it. SetupActivity reads the app, records its starting
 * installed flag and binds the views through BindAppInfo. Each installer callback calls
 * BindAppInfo again, so labels, colours and the run panel follow the new state. On finish, the
 * starting flag is compared with the current one to choose the result. FApp must be set before
 * BindAppInfo or finish runs, since both dereference it with !!.
 */
package com.talrara.heqia.ui.appstore

import android.app.Activity
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.talrara.heqia.R
import com.talrara.heqia.base.HqStoreApp
import com.talrara.heqia.core.utils.HqAppLauncher
import com.talrara.heqia.core.utils.HqImageOptions
import com.talrara.heqia.os.HqPlatformCore
import com.talrara.hqcommon.HqBackableActivity

@Suppress("LocalVariableName")
class HqAppStoreDetailActivity : HqBackableActivity() {
    private var FApp: HqStoreApp? = null
    /**
     * Installed state when the screen opened; finish compares against it.
     */
    private var FIsInstalled: Boolean = false

    private fun BindAppInfo() {
        findViewOften<TextView>(R.id.toolbartitle).text = FApp!!.name
        findViewOften<TextView>(R.id.apptitle).text = FApp!!.name
        findViewOften<TextView>(R.id.appcompany).text = FApp!!.author
        findViewOften<TextView>(R.id.appver).text = FApp!!.version
        findViewOften<TextView>(R.id.appintro).text = FApp!!.desc
        findViewOften<TextView>(R.id.installtimes).text = getString(R.string.installtimes, FApp!!.installTimes)

        val x_image = org.xutils.x.image()
        x_image.bind(findViewOften<ImageView>(R.id.appimg), FApp!!.icon, HqImageOptions.getAppIconLargeImageOptions())

        val panRunApp = findViewOften<View>(R.id.panel_runapp)
        // The run panel is hidden entirely while the app is not installed.
        panRunApp.visibility = if (FApp!!.isInstalled) View.VISIBLE else View.GONE
        findViewOften<Button>(R.id.btn_runapp).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // If the platform holds no user app with this ID, the click does nothing.
                val userApp = HqPlatformCore.getInstance()!!.FindUserAppById(FApp!!.ID)
                if (userApp != null) {
                    HqAppLauncher.RunApp(this@HqAppStoreDetailActivity,
                            HqPlatformCore.getInstance()!!, userApp)
                }
            }
        })

        val button = findViewOften<Button>(R.id.btn_installapp)
        button.text = getString(if (FApp!!.isInstalled) R.string.uninstallapp else R.string.installapp)
        button.setBackgroundResource(if (FApp!!.isInstalled) R.drawable.round_button_red else R.drawable.round_button)
        // Base apps can be neither installed nor uninstalled here.
        button.isEnabled = !FApp!!.isBase

        // Toggle install state; rebind the view once the installer reports back
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (FApp!!.isInstalled) {
                    // This progress label lasts only until the callback rebinds and resets the
                    // text from the new state.
                    button.setText(R.string.appuninstalling)
                    HqAppInstaller.UnInstallApp(FApp!!, {
                        // runOnUiThread keeps the rebind on the main thread whichever thread the
                        // installer calls back on.
                        runOnUiThread {
                            BindAppInfo()
                        }
                    })
                } else {
                    button.setText(R.string.appinstalling)
                    HqAppInstaller.InstallApp(FApp!!, {
                        runOnUiThread {
                            BindAppInfo()
                        }
                    })
                }
            }

        })

    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : View> findViewOften(id: Int): T {
        // The cast is unchecked, so a wrong type parameter fails only where the result is used.
        return findViewById<View>(id) as T
    }

    override fun SetContentView() {
        // requestFeature must precede setContentView or Android throws.
        window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
        setContentView(R.layout.activity_app_store_detail)
    }

    override fun SetupActivity() {
        super.SetupActivity()
        // A missing or non-HqStoreApp extra makes this cast throw.
        FApp = intent.getSerializableExtra("app") as HqStoreApp
        FIsInstalled = FApp!!.isInstalled
        SetupActionbar(R.id.toolbar)
        BindAppInfo()
    }

    // Report to the caller whether the install state changed
    override fun finish() {
        // Opened uninstalled, then installed here: true != false gives RESULT_OK; installing then
        // uninstalling gives RESULT_CANCELED.
        setResult(if (FApp!!.isInstalled != FIsInstalled) Activity.RESULT_OK else Activity.RESULT_CANCELED, intent)
        super.finish()
    }

}
