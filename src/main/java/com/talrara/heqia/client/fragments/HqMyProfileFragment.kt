/*
 * Profile screen that shows the current user's icon, nickname and memo, or placeholder text when
 * HqPlatformCore holds no user. InitControls binds the views, registers a receiver for the
 * login-result and user-info-changed broadcasts so the display refreshes on either, and routes
 * every panel click through one lambda that dispatches by view id. ShowUserInfo dereferences the
 * view fields with !!, so it must only run after InitControls has assigned them. The receiver is
 * registered on the host activity and must be unregistered on that same activity in onDestroy, or
 * the activity keeps a reference to this fragment.
 */
package com.talrara.heqia.client.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.talrara.heqia.client.R
import com.talrara.heqia.client.utils.HqActivityLauncher
import com.talrara.heqia.core.HqEEApplication
import com.talrara.heqia.core.utils.HqAppLauncher
import com.talrara.heqia.core.utils.HqImageOptions
import com.talrara.heqia.os.HqPlatformCore
import com.talrara.hqcommon.HqBaseFragmentV4
import org.xutils.x

class HqMyProfileFragment : HqBaseFragmentV4() {

    init {
        val title = HqEEApplication.Instance!!.getString(R.string.fragment_profile)
        this.setTitle(title)
    }

    private var FUserIcon : ImageView? = null
    private var FUserNickName : TextView? = null
    private var FUserSign : TextView? = null

    private val REQUESTCODE_LOGIN_ACTIVITY = 1002

    /**
     * Ignores the intent's contents and re-reads the current user from HqPlatformCore, so both
     * registered actions lead to the same refresh.
     */
    private val FUserLoginResultReceiver = object:BroadcastReceiver(){

        override fun onReceive(context: Context?, intent: Intent?) {
            ShowUserInfo()
        }
    }

    private fun ShowUserInfo(){

        // A non-null user gets its icon loaded asynchronously by the xUtils image loader with
        // round options; otherwise the default head icon and fixed strings are shown.
        if(HqPlatformCore.getInstance()!!.CurrUser != null) {
            x.image().bind(FUserIcon, HqPlatformCore.getInstance()!!.CurrUser!!.Icon, HqImageOptions.getRoundIconOptions());
            FUserNickName!!.text = HqPlatformCore.getInstance()!!.CurrUser!!.NickName

            FUserSign!!.text = HqPlatformCore.getInstance()!!.CurrUser!!.Memo
        }
        else
        {
            FUserIcon!!.setImageResource(R.drawable.headicon);
            FUserNickName!!.text = getString(R.string.notlogin)
            FUserSign!!.text = getString(R.string.setting_sign)
        }
    }

    override fun getViewResourceId(): Int {
        return R.layout.fragment_profile
    }

    override fun InitControls(view: View) {

        var toolbar = view.findViewById(R.id.toolbar) as android.support.v7.widget.Toolbar;

        this.InitToolBar(toolbar)

        // Both action strings must match what the senders broadcast; an action missing from this
        // filter never refreshes the screen.
        var filter = IntentFilter("heqia_loginresult");
        filter.addAction("heqia_userinfo_changed");

        activity.registerReceiver(FUserLoginResultReceiver,filter);

        FUserIcon = view.findViewById(R.id.iv_userheadicon) as ImageView
        FUserNickName = view.findViewById(R.id.tv_usernickname) as TextView
        FUserSign = view.findViewById(R.id.tv_sign) as TextView

        var pnl_userinfo = view.findViewById<View>(R.id.pnl_userinfo)
        var pnl_systemsetting = view.findViewById<View>(R.id.pnl_systemsetting)
        var pnl_feedback = view.findViewById<View>(R.id.pnl_feedback)
        var pnl_systemhelp = view.findViewById<View>(R.id.pnl_systemhelp)
        var pnl_about = view.findViewById<View>(R.id.pnl_about)

        pnl_userinfo!!.setOnClickListener( { v -> MyClickListner(v)})
        pnl_feedback!!.setOnClickListener { v -> MyClickListner(v)}
        pnl_systemhelp!!.setOnClickListener { v -> MyClickListner(v)}
        pnl_about!!.setOnClickListener { v -> MyClickListner(v)}
        pnl_systemsetting!!.setOnClickListener { v -> MyClickListner(v)}

        // Fills the views once at startup, since the receiver only reacts to later broadcasts.
        ShowUserInfo()
    }

    /**
     * Declared after InitControls but initialized at construction, so it is ready before any click
     * arrives; an id outside these five does nothing.
     */
    private val MyClickListner = { v:View ->
        when(v.id){
            R.id.pnl_userinfo ->ShowUserDetails()

            R.id.pnl_systemsetting -> ShowSysSetting()

            R.id.pnl_feedback -> ShowFeedBack()

            R.id.pnl_systemhelp -> ShowSysHelp();

            R.id.pnl_about -> HqActivityLauncher.ShowAboutActivity(activity)
        }
    }

    override fun OnPermissionGranted(permission: String) {

    }

    override fun OnBackKeyPressed(): Boolean {
       return false
    }

    fun ShowFeedBack(){
        // Opens the page only when both the product and its feedback URL are non-null; otherwise
        // the click does nothing.
        var url = HqPlatformCore.getInstance()!!.Product?.feedBackUrl

        if(url != null){
            HqAppLauncher.RunUrl(activity, getString(R.string.setting_feedback), url)
        }
    }

    fun ShowSysHelp(){

        var url = HqPlatformCore.getInstance()!!.Product?.helpUrl

        if(url != null){
            HqAppLauncher.RunUrl(activity, getString(R.string.setting_help), url)
        }
    }

    fun ShowSysSetting(){

        HqActivityLauncher.ShowSettingActivity(activity)
    }

    /**
     * A logged-in user goes to the info screen; otherwise login starts with request code 1002, and
     * this fragment refreshes through the login-result broadcast.
     */
    fun ShowUserDetails(){

        if(HqPlatformCore.getInstance()!!.CurrUser != null) {

            HqActivityLauncher.ShowMyInfoActivity(activity);
        }
        else
        {
            HqActivityLauncher.ShowLoginActivityForResult(activity, REQUESTCODE_LOGIN_ACTIVITY)
        }
    }

    override fun onDestroy() {

        // Unregisters before super.onDestroy, while the fragment is still attached to the activity
        // used at registration.
        activity.unregisterReceiver(FUserLoginResultReceiver);

        super.onDestroy();
    }
}
