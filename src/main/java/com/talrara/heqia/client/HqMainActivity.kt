/*
 * Hosts the main four-tab screen and drives platform start-up: splash, enterprise lookup, platform
 * init, auto or manual login, device check, then event, message and push centers. Control passes
 * through request codes handled in onActivityResult and through FPlatformEventHandler, which
 * reacts to statuses dispatched by HqPlatformCore. Bound service proxies (platform, background
 * task, net disk) arrive asynchronously through HqServiceManager callbacks. Start-up state is
 * shared by the handlers: FEnterprise, FAppTaskCore, FLoadedApps, FNeedRestart and FReloginTimes.
 * FNeedRestart makes onDestroy relaunch the app, which is how logout, enterprise switches and
 * repeated timeouts restart it.
 */
package com.talrara.heqia.client

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import com.talrara.heqia.HqActions
import com.talrara.heqia.HqServiceManager
import com.talrara.heqia.base.HqBackgroundTask
import com.talrara.heqia.base.HqDeviceStatus
import com.talrara.heqia.base.HqUserApp
import com.talrara.heqia.base.IHqBackgroundTaskCore
import com.talrara.heqia.base.IHqFileOnClickListener
import com.talrara.heqia.base.IHqNetDiskCore
import com.talrara.heqia.base.IHqPlatformCore
import com.talrara.heqia.client.fragments.HqModuleDisabledFragment
import com.talrara.heqia.client.fragments.HqMyAppsFragment
import com.talrara.heqia.client.fragments.HqMyContactsFragment
import com.talrara.heqia.client.fragments.HqMyEventsFragment
import com.talrara.heqia.client.fragments.HqMyProfileFragment
import com.talrara.heqia.client.utils.HqActivityLauncher
import com.talrara.heqia.client.utils.HqEEOptions
import com.talrara.heqia.core.HqEEApplication
import com.talrara.heqia.core.enterprises.HqEnterprise
import com.talrara.heqia.core.enterprises.HqEnterpriseMgr
import com.talrara.heqia.core.utils.HqAppLauncher
import com.talrara.heqia.core.utils.HqSplashManager
import com.talrara.heqia.msgcenter.HqMessageCenter
import com.talrara.heqia.os.HqPlatformCore
import com.talrara.heqia.os.events.HqAppEventCenter
import com.talrara.heqia.os.pushes.HqPushCenter
import com.talrara.hqcommon.HqBaseActivity
import com.talrara.hqcommon.HqBaseFragmentV4
import com.talrara.utils.HqApkDownloader
import com.talrara.utils.HqVersionChecker
import com.talrara.utils.HqVersionUpgrader
import com.b.a.StatusBarHelper
import com.melnoto.fileutils.QhFileUtils
import com.melnoto.netutils.QhUrlUtils
import com.melnoto.verifyutils.QhPermissionUtils
import me.majiajie.pagerbottomtabstrip.PageNavigationView
import me.majiajie.pagerbottomtabstrip.listener.OnTabItemSelectedListener
import me.majiajie.pagerbottomtabstrip.NavigationController
import java.io.File
import kotlin.concurrent.thread

class HqMainActivity : HqBaseActivity()
{
    /**
     * Request codes tell onActivityResult which screen returned; the permission code is only
     * passed to requestPermissions in CheckPlatform.
     */
    private val REQUESTCODE_SPLASH_ACTIVITY                      = 1001
    private val REQUESTCODE_LOGIN_ACTIVITY                       = 1002
    val REQUESTCODE_SELECT_ENTERPRISE                     = 1103
    private val REQUESTCODE_PERMISSION_READ_EXTERNAL_STORAGE_READ_PHONESTATE =6512

    /**
     * Found from the stored enterprise code in SetupActivity; InitPlatform runs only when it is
     * non-null, and the later login steps dereference it with !!.
     */
    private var FEnterprise:HqEnterprise?=null
    /**
     * Null until the platform service binds; LoginToMessageCenter initializes it only if binding
     * has already finished.
     */
    private var FPlatformService:IHqPlatformCore?=null
    /**
     * Null until the background task service binds; AddAppTasks does nothing while it is null.
     */
    var      FAppTaskCore:IHqBackgroundTaskCore?=null
    /**
     * Written by the platform status handler, which can run off the UI thread, and read in the
     * task service bind callback, so whichever of the two happens second adds the tasks.
     */
    @Volatile private var FLoadedApps:List<HqUserApp>?=null

    /**
     * When true at onDestroy, the launch intent is started 200 ms later; set by logout, enterprise
     * change and the sixth consecutive login timeout.
     */
    var FNeedRestart=false
    /**
     * Index order is relied on elsewhere: 0 events, 1 apps, 2 contacts, 3 profile; it matches the
     * icon list and the tab indexes used by onNewIntent.
     */
    private val FFragments= ArrayList<HqBaseFragmentV4>()
    protected var FViewPager:ViewPager?=null
    /**
     * Set in InitControls and on every page change; onBackPressed dereferences it with !!.
     */
    private var FCurrFragment:HqBaseFragmentV4?=null

    /**
     * Counts relogins after Timeout; SendLoginResultBroadcast resets it to 0 on success.
     */
    var FReloginTimes=0

    override fun SetContentView()
    {
        setContentView(R.layout.activity_main)
    }
    /**
     * The splash is started first because its result triggers CheckPlatform. The fragments exist
     * before any platform status can toggle the contacts tab, and the services are bound before
     * the platform starts.
     */
    override fun SetupActivity()
    {
        super.SetupActivity()

        StatusBarHelper.with(this).init()

        ShowSplashScreen()
        InitControls()

        InitIntentFilters()
        StartServices()

        // An unknown or missing code gives a null enterprise, which sends the user to enterprise
        // selection after 1000 ms instead of initializing.
        val lastCode = HqEEOptions.getInstance()!!.CurrentEnterpriseCode

        FEnterprise=HqEnterpriseMgr.getInstance()!!.FindEnterprise(lastCode)

        if (FEnterprise==null) {
            fHandler.postDelayed({
                HqPlatformCore.DispatchPlatformStatus(HqPlatformCore.HqPlatformStatus.NoInstance,null)
                HqActivityLauncher.ShowSelectEnterpriseActivity(this@HqMainActivity, REQUESTCODE_SELECT_ENTERPRISE)
            }, 1_000)
        }else {
            InitPlatform(FEnterprise !!)
        }
    }

    /**
     * Every task of this app is finished and removed from recents before this activity finishes,
     * so no other screen is left running.
     */
    override fun finish()
    {
        CloseAllActivites()
        super.finish()
    }

    /**
     * Splash return runs CheckPlatform. A successful login reports the credentials and checks for
     * updates; any other login result closes the app. Enterprise selection always finishes this
     * activity, and on OK also marks a restart so the app relaunches with the new enterprise.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        Log.e("excepiton","on activity result,!!!")
        if (requestCode==REQUESTCODE_SPLASH_ACTIVITY) {
            CheckPlatform()
        }
        else if (requestCode ==REQUESTCODE_LOGIN_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {
                val userName=data!!.getStringExtra("user")
                val pass=data.getStringExtra("pass")
                // The success flag is always true here because the branch already checked
                // RESULT_OK.
                SendLoginResultBroadcast(userName,pass,resultCode==Activity.RESULT_OK)

                val ve = HqEEApplicationEx.getInstance()!!.GetVersion()
                CheckNewVersion(ve)
                return
            }
            finish()
        }
        else if (requestCode ==REQUESTCODE_SELECT_ENTERPRISE) {
            if (resultCode == Activity.RESULT_OK) {
                HqActivityLauncher.FinishAllActivities()
                FNeedRestart = true
            }

            finish()
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The current fragment handles back first; only when it returns false is the quit confirmation
     * shown.
     */
    override fun onBackPressed()
    {
        if (! FCurrFragment !!.OnBackKeyPressed())
        {
            ConfirmQuit()
        }
    }

    /**
     * Each shutdown call has its own try so that one failure does not skip the rest, including
     * unregistering the logout receiver.
     */
    override fun onDestroy()
    {
        HqPlatformCore.getInstance()?.Destroy()
        HqServiceManager.getInstance()?.Destroy()


        try {   HqAppEventCenter.getInstance()!!.Stop() }  catch(ex:Exception){ ex.printStackTrace()}
        try {   HqMessageCenter.getInstance()!!.stop() }  catch(ex:Exception){ ex.printStackTrace()}
        try {   HqPushCenter.Instance!!.stop() }  catch(ex:Exception){ ex.printStackTrace()}
        try {   unregisterReceiver(MyReceiver)   } catch(ex:Exception){ ex.printStackTrace()}

        if (FNeedRestart)
        {
            // The relaunch is posted 200 ms ahead so it runs after this activity is gone.
            // CLEAR_TOP keeps it from stacking on existing screens.
            fHandler.postDelayed({
                val intent = packageManager .getLaunchIntentForPackage(packageName)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            },200)
        }
        FNeedRestart=false

        super.onDestroy()
    }

    /**
     * The "type" extra picks the tab: app and system messages open tab 0 (events), chat opens tab
     * 2 (contacts), and other values leave the page unchanged.
     */
    override fun onNewIntent(intent: Intent?)
    {
        super.onNewIntent(intent)

        when (intent!!.getStringExtra("type"))
        {
            "QhAppMsg" -> {FViewPager?.setCurrentItem(0)}
            "HqAbsChatMsg" -> {FViewPager ?.setCurrentItem(2)}
            "QhSysMsg" -> {FViewPager ?.setCurrentItem(0)}
        }
    }

    /**
     * Registers for the "heqia_logout" broadcast, which restarts the app through FNeedRestart.
     */
    private fun InitIntentFilters()
    {
        val iQh=IntentFilter("heqia_logout")
        registerReceiver(MyReceiver, iQh)
    }

    private val MyReceiver=object: BroadcastReceiver()
    {
        override fun onReceive(context: Context?, intent: Intent?)
        {
            when(intent!!.action)
            {
                "heqia_logout"-> {
                    FNeedRestart =true
                    finish()
                }
            }
        }
    }

    /**
     * getAppTasks returns only this app's tasks, so finishAndRemoveTask closes them all and clears
     * them from recents.
     */
    private fun CloseAllActivites()
    {
        val img = getSystemService(Context.ACTIVITY_SERVICE)as ActivityManager
        val tasks = img.appTasks
        for (task in tasks)
        {
            task.finishAndRemoveTask()
        }
    }

    /**
     * Title and message come from the platform product name, so this needs an initialized platform
     * with a Product.
     */
    private fun ConfirmQuit()
    {
        val at= AlertDialog.Builder(this)

        at.setTitle(HqPlatformCore.getInstance()!!.Product!!.product)
        at.setMessage(getString(R.string.confirm_exit_platform,HqPlatformCore.getInstance()!!.Product!!.product))
        at .setPositiveButton(R.string.ok)  { _, _ ->
            finish()
        }
        at.setNegativeButton(R.string.cancel,null)
        at.create().show()
    }

    /**
     * Serves the fixed fragment list by position; setIsContactModuleEnabled swaps an entry in the
     * same list and then notifies the adapter.
     */
    inner class HqFragmentsAdapter(fragmentManager:FragmentManager,fragments:List<Fragment>):FragmentPagerAdapter(fragmentManager)
    {
        private val fragments:List<Fragment>

        init
        {
            this.fragments=fragments
        }

        override fun getCount():Int
        {
            return fragments.size
        }


        override fun getItem(position:Int):Fragment
        {
            return fragments[position]
        }
    }


    /**
     * Four fragments are instantiated by class name and paged by the adapter. The bottom bar and
     * the pager keep each other in sync: a tab tap moves the pager, and a page change selects the
     * tab, updates FCurrFragment, activates it and installs its action bar.
     */
    private fun InitControls()
    {
        FViewPager=findViewById(R.id.viewpager)

        FFragments.add(Fragment.instantiate(this,HqMyEventsFragment::class.java.name)as HqBaseFragmentV4)
        FFragments.add(Fragment.instantiate(this,HqMyAppsFragment::class.java.name)as HqBaseFragmentV4)
        FFragments.add(Fragment.instantiate(this,HqMyContactsFragment::class.java.name)as HqBaseFragmentV4 )
        FFragments.add(Fragment.instantiate(this,HqMyProfileFragment::class.java.name)as HqBaseFragmentV4)

        FViewPager!!.adapter=HqFragmentsAdapter(supportFragmentManager,FFragments)

        FCurrFragment=FFragments[0]


        (FCurrFragment as HqBaseFragmentV4).setOnFragmentAttached {
            setSupportActionBar(it.GetActionBar())
            supportActionBar?.setTitle("")
        }

        val navBar:PageNavigationView=findViewById(R.id.bottombar)

        val navBuilder= navBar.material()

        val nids= arrayListOf(R.drawable.ic_event_black_24dp,R.drawable.ic_apps_black_24dp,R.drawable.ic_contact_mail_black_24dp,R.drawable.ic_person_black_24dp)


        // Each fragment takes the icon at the same index, so nids must have at least
        // FFragments.size entries; both have four here.
        for (i in 0..FFragments.size-1)
        {
            navBuilder.addItem(nids[i],FFragments[i].title)
        }

        val bottomctrl=navBuilder.build()

        (bottomctrl as NavigationController).addTabItemSelectedListener(object:
                OnTabItemSelectedListener
        {
            override fun onRepeat(index:Int)
            {
            }

            override fun onSelected(index:Int,old:Int)
            {
                FViewPager!!.setCurrentItem(index)
            }

        })

        FViewPager!!.addOnPageChangeListener(object:ViewPager.SimpleOnPageChangeListener(){

            override fun onPageSelected(position:Int)
            {
                // Called for swipes as well as tab taps, so the bottom bar also follows swipes.
                bottomctrl.setSelect(position)
                FCurrFragment=FFragments[position]
                FCurrFragment!!.OnActivated()
                setSupportActionBar(FCurrFragment!!.GetActionBar())
                supportActionBar?.setDisplayShowTitleEnabled(false)

                super.onPageSelected(position)

            }

        })

        (FFragments[0]as HqMyEventsFragment).OnAppEventChanged = {hasEvent:Boolean->
            bottomctrl.setHasMessage(0,hasEvent)
        }


    }

    /**
     * The status handler is registered before Init so that no status is missed. A background
     * thread waits 2 s and then polls every 100 ms until the platform instance exists before
     * calling InitPlatform. The outcome arrives as InitializedOK or InitializedErr in
     * FPlatformEventHandler.
     */
    private fun InitPlatform(enterprise:HqEnterprise)
    {
        HqEEOptions.getInstance()!!.onBackTaskEnableChanged = {isEnabled->
            if (isEnabled)
            {
                // Turning the option on binds the service the first time and only restarts the
                // existing proxy after that.
                if (FAppTaskCore == null) StartAppTaskService() else FAppTaskCore!!.Start()
            }
            else
            {
                FAppTaskCore?.Stop()
            }

        }


        HqPlatformCore.OnPlatformStatus(FPlatformEventHandler)

        HqPlatformCore.Init(HqEEApplicationEx.getInstance()!!.imei, HqEEApplicationEx.getInstance()!!.GetVersion(), enterprise)

        thread(true)
        {
            Thread.sleep(2_000)

            // wait until the platform instance exists
            while (HqPlatformCore.getInstance() == null) Thread.sleep(100)

            HqPlatformCore.getInstance()!!.InitPlatform(enterprise.code)
        }
    }




    /**
     * When the service binds, the global file-click listener is registered. The proxy is
     * initialized right away only if a user is already logged in; otherwise LoginToMessageCenter
     * does it after login.
     */
    private fun StartCoreService()
    {
        HqServiceManager.getInstance()!!.GetService(this, HqActions.HEQIA_PLATFORM_SERVICE, IHqPlatformCore::class.java)
        { core: IHqPlatformCore ->
            FPlatformService=core

            core.RegisterFileClickListner(GlobalFileClickListener)

            if (HqPlatformCore.getInstance()!= null)
            {
                if (HqPlatformCore.getInstance()!!.CurrUser!= null)
                {
                    core.Init(HqPlatformCore.getInstance()!!.CurrUser, FEnterprise!!.code, HqEEApplicationEx.getInstance()!!.imei)
                }
            }
        }
    }

    /**
     * Needs a logged-in user, since the user's ID, token, app base URL, version and IMEI are
     * passed to the net disk service.
     */
    fun StartNetDiskService(app:HqUserApp)
    {
        HqServiceManager.getInstance()!!.GetService(this, HqActions.HEQIA_NETDISK_SERVICE, IHqNetDiskCore::class.java)
        { serv: IHqNetDiskCore ->
            serv.Init(app.application!!.baseUrl, HqPlatformCore.getInstance()!!.CurrUser!!.ID.toString(),HqPlatformCore.getInstance()!!.CurrUser!!.Token, HqEEApplicationEx.getInstance()!!.GetVersion(), HqEEApplicationEx.getInstance()!!.imei)
        }
    }



    /**
     * Runs when the splash returns. Without an initialized platform the app closes. With no user
     * it opens login, whose result comes back through onActivityResult. Otherwise the update check
     * is scheduled after 1000*60 = 60000 ms.
     */
    private fun CheckPlatform()
    {
        if (HqPlatformCore.getInstance()==null || ! HqPlatformCore.getInstance()!!.IsInialized)
        {
            finish()
            return
        }

        ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.READ_PHONE_STATE,Manifest.permission.READ_EXTERNAL_STORAGE),REQUESTCODE_PERMISSION_READ_EXTERNAL_STORAGE_READ_PHONESTATE)

        if (HqPlatformCore.getInstance()!!.CurrUser==null)
        {
            HqActivityLauncher.ShowLoginActivityForResult(this, REQUESTCODE_LOGIN_ACTIVITY)
            return
        }


        fHandler.postDelayed({
            val ve = HqEEApplicationEx.getInstance()!!.GetVersion()
            CheckNewVersion(ve)
        },1000*60)
    }

    /**
     * Only a non-null version triggers the upgrade prompt; an error is ignored. Accepting the
     * prompt starts the APK download.
     */
    private fun CheckNewVersion(ve:String)
    {
        HqVersionChecker.CheckNewVersion(packageName,ve)
        {version,error->
            if (version!=null)
            {
                HqVersionUpgrader.ShowNewVersionInfo(this,version)
                {
                    DownloadApkAndInstall(version.Url)
                }
            }
        }
    }


    /**
     * The APK is saved in the app storage directory under the file name taken from the URL. The
     * downloader gets a progress title and the launcher icon.
     */
    internal fun DownloadApkAndInstall(url:String)
    {
        val filePath=HqEEApplication.getInstance()!!.GetAppStoragePath()
        val apkWholePath=File(filePath, QhFileUtils.getFileName(url))

        HqApkDownloader(this).Start(url, apkWholePath.absolutePath,getString(R.string.apkdownloading)
                ,R.mipmap.ic_launcher)

        Toast.makeText(this,R.string.begin_upgrade,Toast.LENGTH_SHORT).show()
    }

    /**
     * Returns true only when the device status is Success. A null device returns false without a
     * dialog, and every other status shows a dialog that cannot be dismissed; either way the
     * caller's login follow-up stops.
     */
    private fun CheckDevice():Boolean
    {
        if (HqPlatformCore.getInstance()!!.CurrDevice!= null)
        {
            val checkResult:String=when(HqPlatformCore.getInstance()!!.CurrDevice!!.status)
            {
                HqDeviceStatus.Success->             return true

                HqDeviceStatus.NewDevice->     getString(R.string.newdevice)
                HqDeviceStatus.DeviceInUse->   getString(R.string.deviceinuse)
                HqDeviceStatus.NotAllowed->    getString(R.string.devicenotallowed)
                HqDeviceStatus.Forbidden->     getString(R.string.deviceforbidden)
                HqDeviceStatus.InChecking->    getString(R.string.checkrequest_submited)
                HqDeviceStatus.NeedCheck ->    getString(R.string.newdevice)

                else->          getString(R.string.deviceerror)
            }

            val checkView=layoutInflater.inflate(R.layout.dialog_device_checkresult,null)

            checkView.findViewById<TextView>(R.id.label_checkresult).text=checkResult

            val submitView=checkView.findViewById<View>(R.id.label_submitcheck)
            // Submitting for approval is offered only for NeedCheck and NewDevice.
            submitView .visibility=if (HqPlatformCore.getInstance()!!.CurrDevice!!.status== HqDeviceStatus.NeedCheck|| HqPlatformCore.getInstance()!!.CurrDevice!!.status== HqDeviceStatus.NewDevice)
                View.VISIBLE
            else
                View.GONE



            checkView.findViewById<View>(R.id.btn_exit).setOnClickListener{
                finish()
            }

            val submitBtn=checkView.findViewById<TextView>(R.id.label_submitcheck)
            // Needs READ_PHONE_STATE because IMEI and IMSI are sent. On success the link is
            // disabled. An empty error shows a generic message and leaves the link tappable for a
            // retry. A non-empty error is shown in red and the click listener is removed, so no
            // further tries are possible.
            submitBtn.setOnClickListener {
                if (QhPermissionUtils.HasPermission(this, Manifest.permission.READ_PHONE_STATE))
                {
                    submitBtn.setText(R.string.submitingcheck)

                    HqPlatformCore.getInstance()!!.AddNewDevice(2,HqEEApplicationEx.getInstance()!!.imei,HqEEApplicationEx.getInstance()!!.Imsi,Build.MODEL)
                    { success, error ->
                        if (success != null && success)
                        {
                            submitBtn .setText(R.string.checkrequest_submited)
                            submitBtn .setEnabled(false)
                        }
                        else if(TextUtils.isEmpty(error))
                        {
                            submitBtn .setText(R.string.submitcheckerr)
                        }
                        else
                        {
                            submitBtn .setTextColor(ContextCompat.getColor(this, R.color.red))
                            submitBtn .setText(error)
                            submitBtn .setOnClickListener(null)
                        }
                    }
                }
                else
                {
                    Toast.makeText(this,R.string.need_readphone_state,Toast.LENGTH_SHORT).show()
                }
            }

            val dialog=AlertDialog.Builder(this).create()
            // 80 px of spacing on each side of the custom view.
            dialog.setView(checkView,80,80,80,80)
            dialog.setCancelable(false)
            dialog.window !!.setBackgroundDrawableResource(R.color.transparent)
            dialog.setCanceledOnTouchOutside(false)

            val win=dialog.window
            win !!.setGravity(Gravity.CENTER)
            dialog.show()
        }

        return false
    }

    /**
     * The core service is always bound; the task service is bound only when background tasks are
     * enabled in the options.
     */
    private fun StartServices()
    {
        StartCoreService()

        if (HqEEOptions.getInstance()!!.IsBackgroundTaskEnabled)
        {
            StartAppTaskService()
        }

    }

    /**
     * The apps may already be loaded when this binds; if so, and tasks are still enabled, they are
     * added and the service is started here.
     */
    private fun StartAppTaskService()
    {
        HqServiceManager.getInstance()!!.GetService(this, HqActions.HEQIA_BACKGROUND_TASK_SERVICE, IHqBackgroundTaskCore::class.java)
        { core: IHqBackgroundTaskCore ->
            FAppTaskCore=core
            val apps = FLoadedApps
            if (apps != null && HqEEOptions.getInstance()!!.IsBackgroundTaskEnabled)
            {
                AddAppTasks(apps)
                core.Start()
            }
        }
    }



    /**
     * Started for result so that its return triggers CheckPlatform; the transition fades this
     * screen in under the splash.
     */
    private fun ShowSplashScreen()
    {
        startActivityForResult(Intent(this,HqSplashActivity::class.java), REQUESTCODE_SPLASH_ACTIVITY)

        overridePendingTransition(0, R.anim.abc_fade_out)
    }

    /**
     * Maps each platform status to the next step. InitializedErr goes back to enterprise
     * selection, and InitializedOK fetches the splash, applies the contacts setting and logs in.
     * Timeout retries login, UserAppsLoaded registers background tasks and the net disk, and
     * AppUnInstalled removes the app's task. UI work is posted with runOnUiThread because statuses
     * can arrive on a worker thread.
     */
    private val FPlatformEventHandler:(HqPlatformCore.HqPlatformStatus,Any?)->Unit={it,data->
        when(it)
        {
            HqPlatformCore.HqPlatformStatus.InitializedErr->{
                runOnUiThread {
                    Toast.makeText(this, "平台初始化错误,请检查网络是否正常", Toast.LENGTH_SHORT).show()

                    HqPlatformCore.DispatchPlatformStatus(HqPlatformCore.HqPlatformStatus.NoInstance,null)
                    HqActivityLauncher.ShowSelectEnterpriseActivity(this@HqMainActivity, REQUESTCODE_SELECT_ENTERPRISE)
                }

            }
            HqPlatformCore.HqPlatformStatus.InitializedOK->{

                if (HqPlatformCore.getInstance()!!.Product!=null && HqPlatformCore.getInstance()!!.Product?.splash!=null)
                {

                    HqSplashManager.TryToDownloadSplashFile(HqPlatformCore.getInstance()!!.Product!!.splash!!)

                    runOnUiThread {
                        setIsContactModuleEnabled(HqPlatformCore.getInstance()!!.Product!!.chatEnabled)
                    }
                }

                LoginPlatform()
            }
            // Acts only when a user exists. With the counter at 0 to 4 it increments and logs in
            // again, so five timeouts each get a retry and the sixth restarts the app.
            HqPlatformCore.HqPlatformStatus.Timeout->{
                Log.e("exception","login timeout, relogin.")

                if (HqPlatformCore.getInstance()!!.CurrUser!=null)
                {
                    if (FReloginTimes<5)
                    {
                        FReloginTimes++
                        LoginPlatform()
                    }
                    else
                    {
                        FNeedRestart=true
                        finish()
                    }
                }


            }

            // The uninstalled app's background task is removed. If it is the net disk app,
            // StartNetDiskService is called for it.
            HqPlatformCore.HqPlatformStatus.AppUnInstalled->{
                val app=data as HqUserApp

                if (HqEEOptions.getInstance()!!.IsBackgroundTaskEnabled)
                {
                    if (FAppTaskCore !=null)
                        FAppTaskCore?.RemoveTask(app.application!!.identify)
                }

                if (app.application!!.identify=="melnoto.netdisk")
                {
                    StartNetDiskService(app)
                }
            }
            HqPlatformCore.HqPlatformStatus.UserAppsLoaded->{
                val apps= data as List<HqUserApp>
                FLoadedApps = apps

                if (HqEEOptions.getInstance()!!.IsBackgroundTaskEnabled)
                {
                    // Any exception from adding or starting tasks is dropped so the net disk step
                    // below still runs.
                    try
                    {
                        AddAppTasks(apps)
                        FAppTaskCore?.Start()
                    }catch (ex:Exception){

                    }

                }

                // Only the first app whose identify is "melnoto.netdisk" gets the net disk
                // service.
                val netApps=apps.toCollection(ArrayList()).filter { it.application!!.identify=="melnoto.netdisk" }
                netApps .firstOrNull()?.let {
                    StartNetDiskService(it)
                }
            }

            else->{}
        }
    }

    /**
     * Does nothing before the task service binds; StartAppTaskService adds FLoadedApps once it
     * does.
     */
    internal fun AddAppTasks(apps: List<HqUserApp>)
    {
        if (FAppTaskCore != null)
        {
             for (it in apps)
             {
                 AddAppTask(it)
             }
        }
    }

    /**
     * An app gets a task only if the option is on, its URL is non-empty and the URL contains
     * neither "action" nor "Action". The check is case-sensitive in just those two forms. The task
     * URL is joined onto the app's base URL.
     */
    private fun AddAppTask(it: HqUserApp)
    {
        if (it .application!! .backgroundTaskEnabled && !TextUtils.isEmpty(it .application!!.backgroundTaskUrl)

                && !it .application!!.backgroundTaskUrl.contains("action")
                && !it .application!!.backgroundTaskUrl.contains("Action"))
        {
            val url = QhUrlUtils.Combin(it.application!!.baseUrl, it.application!!.backgroundTaskUrl)

            FAppTaskCore!!.AddTask(HqBackgroundTask(it.appIdentify, it.application!!.name, url, it.userName, it.password))
        }
    }

    /**
     * Stored credentials are used only when auto-login is allowed and both values are non-empty;
     * otherwise UserLoginError is dispatched for the login UI to handle.
     */
    internal fun LoginPlatform()
    {
        val canAutoLogin=HqEEOptions.getInstance()!!.canAutoLogin
        val userName=HqEEOptions.getInstance()!!.user
        val pwd=HqEEOptions.getInstance()!!.pass

        if (canAutoLogin &&! TextUtils.isEmpty(userName) &&! TextUtils.isEmpty(pwd))
        {
            HqPlatformCore.getInstance()!!.Login(userName, pwd)
            {success,err->
                SendLoginResultBroadcast(userName,pwd,success)
            }
        }else
        {
            HqPlatformCore.DispatchPlatformStatus(HqPlatformCore.HqPlatformStatus.UserLoginError,null)
        }

    }

    /**
     * The "heqia_loginresult" broadcast is always sent. On success the device check gates the
     * rest: credentials are saved with auto-login enabled, the event center starts, and a welcome
     * event is sent once for a new platform before the message center login.
     */
    private fun SendLoginResultBroadcast(userName:String,pwd:String,success:Boolean)
    {
        val iQh=Intent("heqia_loginresult")
        iQh.putExtra("loginresult",success)
        sendBroadcast(iQh)

        if (success)
        {
            FReloginTimes=0
            if (CheckDevice())
            {
                if (! TextUtils.isEmpty(userName) &&! TextUtils.isEmpty(pwd))
                {
                    HqEEOptions.getInstance()!!.user=userName
                    HqEEOptions.getInstance()!!.pass=pwd
                    HqEEOptions.getInstance()!!.canAutoLogin=true
                }

                HqAppEventCenter.init(FEnterprise !!.code,HqPlatformCore.getInstance()!!.CurrUser!!.Name)
                HqAppEventCenter.getInstance()!!.Start()

                if (HqEEOptions.getInstance()!!.IsNewPlatform)
                {
                    HqEEOptions.getInstance()!!.IsNewPlatform=false
                    HqAppEventCenter.SendAppEvent(HqPlatformCore.getInstance()!!.PlatformAppId,FEnterprise!!.name,getString(R.string.welcome_comeback,HqPlatformCore.getInstance()!!.CurrUser?.NickName),"")
                }

                LoginToMessageCenter(userName,pwd)
            }
        }
    }

    /**
     * Runs on a new thread. The message center and push center are initialized with the current
     * user, the launcher icon, this activity's class name (for notification taps) and the app
     * name. The platform service proxy is initialized too if it is bound.
     */
    private fun LoginToMessageCenter(userName:String,pwd:String)
    {
        thread {
            HqMessageCenter.Init(HqPlatformCore.getInstance()!!.Product!!, HqPlatformCore.getInstance()!!.CurrUser!!, HqEEOptions.getInstance()!!.CurrentEnterpriseCode, R.mipmap.ic_launcher, this@HqMainActivity::class.java.name, getString(R.string.app_name))
            HqPushCenter.Init(HqPlatformCore.getInstance()!!.CurrUser!!, R.mipmap.ic_launcher, this@HqMainActivity::class.java.name, getString(R.string.app_name))

            FPlatformService?.Init(HqPlatformCore.getInstance()!!.CurrUser, FEnterprise!!.code, HqEEApplicationEx.getInstance()!!.imei)
        }
    }

    /**
     * Binder callback from the platform service, which can arrive off the UI thread, so dialogs
     * and toasts are posted with runOnUiThread. Apps are looked up by the lowercased extension:
     * null does nothing, one app opens directly with "u=<url>", several show a chooser, and none
     * shows a toast.
     */
    private val GlobalFileClickListener=object:IHqFileOnClickListener.Stub()
    {
        override fun OnFileClick(fileExt:String ,url:String)
        {

            val apps=HqPlatformCore.getInstance()!! . FindUserAppBySupportType(fileExt.lowercase())
            if (apps==null) return

            if (apps.size==1)
            {
                HqAppLauncher.RunApp(this@HqMainActivity,HqPlatformCore.getInstance()!!,apps.first(),"u=$url")
            }
            else if (apps.size>1)
            {
                runOnUiThread {
                    ShowSelectAppDialog(apps, url)
                }
            }else
            {
                runOnUiThread {
                    Toast.makeText(this@HqMainActivity, getString(R.string.not_find_opennetdiskfile_app), Toast.LENGTH_SHORT).show()
                }
            }

        }
    }

    /**
     * The list order gives the chooser order and item 0 is preselected; picking an app launches it
     * with the same "u=" argument and closes the dialog.
     */
    internal fun ShowSelectAppDialog(appList:List<HqUserApp>,url:String?)
    {
        val appNames= arrayOfNulls<CharSequence>(appList.size)
        for (i in 0 .. appList.size-1)
        {
            appNames[i]=appList[i].application!!.name
        }

        val builder= AlertDialog.Builder(this)
        builder .setTitle(getString(R.string.select_app))
        builder.setIcon(R.mipmap.icon)
        builder.setSingleChoiceItems(appNames, 0){
            di, i ->
            val app=appList[i]
            HqAppLauncher.RunApp(this,HqPlatformCore.getInstance()!!,app,"u=$url")
            di.dismiss()
        }
        builder.setCancelable(true)

        val dialog:AlertDialog=builder.create()
        // A toast window type lets the chooser be shown from a binder callback context.
        dialog.window!!.setType(WindowManager.LayoutParams.TYPE_TOAST)

        dialog.show()
    }

    /**
     * Written only by setIsContactModuleEnabled.
     */
    private var IsContactModuleEnabled=true

    /**
     * Disabling replaces the contacts fragment at the same index with a placeholder labeled as
     * contacts, so tab 2 keeps its position. The adapter is then told that its data changed.
     * Enabling only stores the flag.
     */
    internal fun setIsContactModuleEnabled(isContactModuleEnabled:Boolean)
    {
        IsContactModuleEnabled = isContactModuleEnabled

        if (! isContactModuleEnabled)
        {
            //contacts
            val contactIndex=FFragments.indexOfFirst { it is HqMyContactsFragment }
            FFragments.set(contactIndex, HqModuleDisabledFragment(getString(R.string.contacts)))

            FViewPager!!.adapter !!.notifyDataSetChanged()
        }
    }
}
