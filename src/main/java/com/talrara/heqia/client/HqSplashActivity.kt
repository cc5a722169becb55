/*
 * Shows a splash image and a spinning text while the platform starts up, and reports each platform
 * status as a message. SetupActivity starts a 200 ms timer for the rotation and registers a status
 * handler. The handler finishes the activity with RESULT_OK after a successful login and with
 * RESULT_CANCELED after a login error. onDestroy cancels the timer thread.
 */
package com.talrara.heqia.client

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import com.talrara.heqia.core.utils.HqSplashManager
import com.talrara.heqia.os.HqPlatformCore
import com.talrara.heqia.os.HqPlatformCore.HqPlatformStatus
import com.talrara.hqcommon.HqBaseActivity
import org.xutils.x
import java.io.File
import java.util.Timer
import kotlin.concurrent.timer

class HqSplashActivity : HqBaseActivity() {
    /**
     * Left empty so the back key cannot close the splash before a status ends it.
     */
    override fun onBackPressed() {
    }

    override fun SetContentView() {
        setContentView(R.layout.activity_splash)
    }

    override fun SetupActivity() {
        super.SetupActivity()
        this.FMsg = findViewById(R.id.splashmsg) as TextView
        val view = findViewById(R.id.img_splash) as ImageView
        val FAniText = findViewById(R.id.text_animation) as TextView

        // Rotates the animation text by 30 degrees every 200 ms
        var pos:Float = 0f
        // The timer thread advances pos while the UI thread applies it, so twelve ticks (2.4
        // seconds) make one full turn: 0, 30, and so on up to 330, then 360 wraps to 0.
        FAniTimer = timer(null, false, 0, 200) {
            runOnUiThread {
                FAniText.rotation = pos
            }
            pos+=30
            if (pos>=360){
                pos=0f
            }
        }
        val imgFile = File(HqSplashManager.getCurrentSplashFile())
        // The image is bound only when the file named by HqSplashManager exists; otherwise the
        // view is left as it is.
        if(imgFile.exists()){
            x.image().bind(view,imgFile.absolutePath)
        }
        HqPlatformCore.OnPlatformStatus(this.FPlatformEventHandler)
    }
    private var FAniTimer: Timer? = null

    override fun onDestroy() {
        FAniTimer?.cancel()
        FAniTimer = null
        super.onDestroy()
    }

    private  var FMsg:TextView?= null
    /**
     * Posts through FHandler so that status callbacks from any thread can update the text; FMsg
     * must already have been set by SetupActivity.
     */
    fun setStatusText(value:String){
        FHandler.post {
            FMsg!!.text = value
        }
    }

    val StatusText = ""
    private val FPlatformEventHandler : (status : HqPlatformStatus,parms:Any?) ->Unit = {
        status,parms->
        when(status){
            HqPlatformStatus.Initializing->{
                this.setStatusText(getString(R.string.initing))
            }
            HqPlatformStatus.InitializedOK->{
                this.setStatusText(getString(R.string.initok))
            }
            HqPlatformStatus.DetectingIP ->{
                this.setStatusText(getString(R.string.detecting_ip))
            }
           HqPlatformStatus.Logining ->{
               this.setStatusText(getString(R.string.userlogingin))
           }
            HqPlatformStatus.UserLoginError ->{
                this.setStatusText(getString(R.string.loginerr))
                this.setResult(Activity.RESULT_CANCELED)
                this.finish()
            }
            HqPlatformStatus.UserLoginOK->{
                this.setStatusText(getString(R.string.initok))
                this.setResult(Activity.RESULT_OK)
                this.finish()
            }
            // Init failures finish without calling setResult, so the caller receives the
            // activity's default cancelled result.
            HqPlatformStatus.InitializedErr,
            HqPlatformStatus.NoInstance ->{
                this.setStatusText(getString(R.string.initerror))
                this.finish()
            }
            else->{}
        }
    }
}
