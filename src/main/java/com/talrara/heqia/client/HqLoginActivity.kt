/*
 * Shows a login form and passes the entered name and password to HqPlatformCore's Login, with the
 * product name, icon and register link taken from the platform's Product. On success it puts the
 * credentials into the intent that started this screen, returns it as RESULT_OK and finishes. On
 * failure it shakes the form and shows a toast. It also starts a registration page and an
 * enterprise selector for results, which onActivityResult tells apart by request code. FEtName is
 * set only in SetupActivity, and onActivityResult relies on it being set.
 */
package com.talrara.heqia.client

import android.app.Activity
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.talrara.heqia.client.utils.HqActivityLauncher
import com.talrara.heqia.client.utils.HqEEOptions
import com.talrara.heqia.core.utils.HqAppLauncher
import com.talrara.heqia.os.HqPlatformCore
import com.talrara.hqcommon.HqBaseActivity

import org.xutils.image.ImageOptions
import org.xutils.x

// 用户登录的Activity。
public class HqLoginActivity : HqBaseActivity() {

    private var FTxtRegister: TextView? = null

    /**
     * Request codes that onActivityResult uses to tell the two child screens apart, so their
     * values must differ.
     */
    private val REQUEST_CODE_SELECT_ENTERPRISE = 7658
    private val REQUEST_CODE_REGUSER = 7659

    /**
     * Starts with the saved user from HqEEOptions, and a successful registration can overwrite it.
     */
    public var FEtName: EditText? = null
    public var FProgressBar: ProgressBar? = null

    override fun SetContentView() {
        setContentView(R.layout.activity_login)
    }

    override fun SetupActivity() {
        super.SetupActivity()
        InitMaterialStatusBar(ContextCompat.getColor(this, R.color.loginbackcolor))

        val loginform = findViewById<View>(R.id.login_form)
        val btn = findViewById<View>(R.id.sign_in_button)

        FEtName = findViewById<View>(R.id.et_name) as EditText
        val et_pass = findViewById<View>(R.id.et_password) as EditText

        val productIcon = findViewById<View>(R.id.img_producticon) as ImageView
        val labelEntName = findViewById<View>(R.id.label_entname) as TextView
        labelEntName.setText(HqPlatformCore.getInstance()!!.Product!!.getProduct())

        val manager = x.image()
        // xUtils loads the icon in the background and shows the launcher icon while loading and if
        // loading fails.
        manager.bind(
            productIcon, HqPlatformCore.getInstance()!!.Product!!.getIcon(),
            ImageOptions.Builder()
                .setFailureDrawableId(R.mipmap.ic_launcher)
                .setLoadingDrawableId(R.mipmap.ic_launcher)
                .build()
        )

        FProgressBar = findViewById<View>(R.id.progressBar) as ProgressBar
        // Stays hidden until a login attempt starts, then is hidden again when the Login callback
        // runs.
        FProgressBar!!.visibility = View.GONE

        FTxtRegister = findViewById<View>(R.id.btn_register) as TextView
        FTxtRegister!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Opens the registration page with the product ID appended as the code parameter,
                // and its result comes back under REQUEST_CODE_REGUSER.
                HqAppLauncher.RunUrlForResult(
                    this@HqLoginActivity,
                    getString(R.string.reguser),
                    "https://portal.example/reg.html?code=" + HqPlatformCore.getInstance()!!
                        .Product!!.getID(),
                    REQUEST_CODE_REGUSER
                )
            }
        })
        // The register link is visible only when the product enables registration.
        FTxtRegister!!.visibility =
            if (if (HqPlatformCore.getInstance()!!.Product!!.getRegisterEnabled()) true else false) View.VISIBLE else View.GONE

        FEtName!!.setText(HqEEOptions.getInstance()!!.user)

        btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Joining with an empty string turns the Editable into a String, so an empty field
                // gives "".
                val loginName = "" + FEtName!!.text
                val loginPass = "" + et_pass.text
                // Both fields must be non-empty, so a name of "a" with an empty password goes to
                // the else branch and only shows a toast.
                if (!TextUtils.isEmpty(loginName) && !TextUtils.isEmpty(loginPass)) {
                    // Disabling the button stops a second Login call while one is pending, and the
                    // callback enables it again.
                    btn.isEnabled = false
                    FProgressBar!!.visibility = View.VISIBLE
                    HqPlatformCore.getInstance()
                        ?.Login(
                            loginName,
                            loginPass
                        ) { result, s ->
                            runOnUiThread(object : Runnable {
                                override fun run() {
                                    // The progress bar and button are restored on both success and
                                    // failure.
                                    FProgressBar!!.visibility = View.GONE
                                    btn.isEnabled = true
                                }
                            })

                            if (result) {
                                // Puts the credentials on this screen's own launch intent, which
                                // is handed back to the caller through setResult.
                                intent.putExtra("user", loginName)
                                intent.putExtra("pass", loginPass)
                                setResult(Activity.RESULT_OK, intent)
                                finish()
                            } else {
                                runOnUiThread(object : Runnable {
                                    override fun run() {
                                        // Shakes the whole login form to mark the failed attempt.
                                        val animation = AnimationUtils.loadAnimation(
                                            this@HqLoginActivity,
                                            R.anim.shake
                                        )
                                        loginform.startAnimation(animation)
                                    }
                                })
                                Toast.makeText(
                                    this@HqLoginActivity,
                                    R.string.login_nameorpass_err,
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                } else {
                    Toast.makeText(
                        this@HqLoginActivity,
                        R.string.toast_entercompletelogininfo,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        })

        findViewById<View>(R.id.btn_selectenterprise).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                HqActivityLauncher.ShowSelectEnterpriseActivity(
                    this@HqLoginActivity,
                    REQUEST_CODE_SELECT_ENTERPRISE
                )
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            // Only results returned with RESULT_OK are handled, and cancelled child screens are
            // ignored.
            if (requestCode == REQUEST_CODE_SELECT_ENTERPRISE) {
                // Choosing another enterprise ends the current session, and the "heqia_logout"
                // broadcast lets registered receivers react.
                HqPlatformCore.getInstance()!!.Logout()
                sendBroadcast(Intent("heqia_logout"))
            } else if (requestCode == REQUEST_CODE_REGUSER && data != null) {
                // The registration page returns the new login name under "closeresult", and if it
                // is missing or empty the name field stays unchanged.
                val result = data.getStringExtra("closeresult")
                if (!TextUtils.isEmpty(result)) {
                    FEtName!!.setText(result!!.toCharArray(), 0, result.length)
                    Toast.makeText(this, R.string.reguser_suc, Toast.LENGTH_SHORT).show()
                }
            }
        }
        // Passes the result on to the base class after handling it here.
        super.onActivityResult(requestCode, resultCode, data)
    }
}
