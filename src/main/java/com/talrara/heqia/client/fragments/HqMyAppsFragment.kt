/*
 * Shows the user's apps in a list or grid inside a pull-to-refresh layout, with an optional banner
 * image and an options menu. InitControls finds the views, restores the saved list or grid mode,
 * registers two broadcast receivers that reload the apps, and hooks an app-event slot that sets
 * badges. onDestroy undoes these registrations. The display mode is written both to the list view
 * and to HqEEOptions. The menu may not exist yet when a mode is applied, so the check mark for
 * that mode is kept in OnMenuInited and replayed by onCreateOptionsMenu.
 */
package com.talrara.heqia.client.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView

import com.talrara.heqia.base.HqUserApp
import com.talrara.heqia.client.R
import com.talrara.heqia.client.utils.HqEEOptions
import com.talrara.heqia.core.HqEEApplication
import com.talrara.heqia.core.utils.HqAppLauncher
import com.talrara.heqia.core.utils.HqEEConstBase
import com.talrara.heqia.os.HqPlatformCore
import com.talrara.heqia.os.events.HqAppEvent
import com.talrara.heqia.os.events.HqAppEventCenter
import com.talrara.heqia.ui.appstore.HqAppStoreActivity
import com.talrara.heqia.ui.controls.HqAppsListView
import com.talrara.heqia.ui.controls.IHqAppViewEvent
import com.talrara.hqcommon.HqBaseFragmentV4
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

import org.xutils.image.ImageOptions
import org.xutils.x

class HqMyAppsFragment : HqBaseFragmentV4() {

    /**
     * Runs at construction, before any view exists, so the title comes from the application
     * singleton rather than from the fragment.
     */
    init {
        val title = HqEEApplication.Instance!!.getString(R.string.fragment_apps)
        setTitle(title)
        setHasOptionsMenu(true)
    }

    private var FAppsList: HqAppsListView? = null
    private var FRefreshLayout: SmartRefreshLayout? = null
    private var FBanner: ImageView? = null
    /**
     * Ids for the menu items. List and grid go in group 1, which onCreateOptionsMenu makes
     * exclusively checkable, so checking one unchecks the other.
     */
    private val MenuItem_App_List_Mode = 801
    private val MenuItem_App_Grid_Mode = 802
    private val MenuItem_App_Store = 803
    private var FMenu_List: MenuItem? = null
    private var FMenu_Grid: MenuItem? = null
    // Deferred menu check, run once the options menu has been created
    private var OnMenuInited: (()->Unit)? = null
    /**
     * Receives app events once registered and passes each event's badge to the list entry with the
     * same app id. It needs FAppsList, which is only set in InitControls.
     */
    val FAppEventSlot = object: HqAppEventCenter.IHqAppEventSlot {
        override fun OnAppEventReceived(event: HqAppEvent) {
            FAppsList!!.SetAppBadge(event.getAppId(), event.getBadge())
        }
    }

    /**
     * Both receivers are assigned in the second init block, so they exist before InitControls
     * registers them.
     */
    private lateinit var FLoginResultReceiver: BroadcastReceiver
    private lateinit var FAppInstallUnInstallReceiver: BroadcastReceiver

    override fun OnPermissionGranted(permission: String) {
    }

    private val FAppEventHandler = object : IHqAppViewEvent {
        override fun OnAppClicked(view: View, app: HqUserApp) {
            RunApp(app)
        }

        override fun OnAppSelected(app: HqUserApp) {
        }

        override fun OnModeChanged(isGridMode: Boolean) {
        }
    }

    init {
        FAppInstallUnInstallReceiver = object: BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                RefreshUserApps()
            }

        }

        FLoginResultReceiver = object: BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // A missing "loginresult" extra reads as false, so only an intent that reports
                // success triggers a reload.
                if (intent != null && intent.getBooleanExtra("loginresult", false) == true)
                    RefreshUserApps()
            }
        }
    }

    /**
     * Reloads the apps and then ends the pull-to-refresh animation in the callback. This path
     * serves both user pulls and reloads started by broadcasts.
     */
    private fun RefreshUserApps() {
        FAppsList!!.RefreshApps {
            FRefreshLayout!!.finishRefresh()
        }
    }

    private fun RunApp(app: HqUserApp) {
        HqAppLauncher.RunApp(getActivity()!!, HqPlatformCore.Instance!!, app, null)
    }

    /**
     * Saving the mode in HqEEOptions lets the next InitControls restore it.
     */
    private fun SwitchToGridView() {
        FAppsList!!.appListMode = HqAppsListView.HqListMode.Grid
        HqEEOptions.Instance!!.appListMode = HqEEOptions.HqAppListMode.GridView
        // If the menu is not built yet, only the deferred check is stored. Otherwise the item is
        // checked now, and the closure is also stored so a rebuilt menu shows the same state.
        if (FMenu_Grid == null) {
            OnMenuInited = {
                FMenu_Grid?.setChecked(true)
            }
        } else {
            OnMenuInited = { FMenu_Grid?.setChecked(true) }
            FMenu_Grid?.setChecked(true)
        }
    }

    /**
     * Mirrors SwitchToGridView for list mode, with the same deferred or immediate menu check.
     */
    private fun SwitchToListView() {
        FAppsList!!.appListMode = HqAppsListView.HqListMode.List
        HqEEOptions.Instance!!.appListMode = HqEEOptions.HqAppListMode.ListView
        if (FMenu_List == null) {
            OnMenuInited = {
                FMenu_List?.setChecked(true)
            }
        } else {
            OnMenuInited = { FMenu_List?.setChecked(true) }
            FMenu_List?.setChecked(true)
        }
    }

    override fun InitControls(view: View) {
        InitToolBar(view.findViewById<View>(R.id.toolbar) as Toolbar)
        FBanner = view.findViewById<View>(R.id.img_banner) as ImageView
        FAppsList = view.findViewById<View>(R.id.applistview) as HqAppsListView
        FAppsList!!.eventHandler = FAppEventHandler
        FRefreshLayout = view.findViewById<View>(R.id.refreshlayout) as SmartRefreshLayout
        FRefreshLayout!!.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                RefreshUserApps()
            }
        })
        // Any saved value other than ListView, including GridView, selects the grid.
        if (HqEEOptions.Instance!!.appListMode == HqEEOptions.HqAppListMode.ListView)
            SwitchToListView()
        else
            SwitchToGridView()

        // These registrations are on the activity and are matched by the unregister calls in
        // onDestroy.
        getActivity()!!.registerReceiver(FAppInstallUnInstallReceiver, IntentFilter(HqEEConstBase.BROADCAST_APP_INSTALLED_UNINSTALLED))
        getActivity()!!.registerReceiver(FLoginResultReceiver, IntentFilter("heqia_loginresult"))

        val core = HqPlatformCore.Instance
        val product = core?.Product
        // The banner is only bound when a core and a product both exist and the banner text is
        // non-empty.
        val banner: String? = if (core != null && product != null) product.banner else null
        if (!TextUtils.isEmpty(banner))
            x.image().bind(FBanner, HqPlatformCore.Instance!!.Product?.getBanner(), ImageOptions.DEFAULT)
        // Registration of the event slot is handed to AddInstanceCreateHandler, and the handler
        // reads HqAppEventCenter.Instance from inside.
        HqAppEventCenter.AddInstanceCreateHandler {
            HqAppEventCenter.Instance!!.RegistEventSlot(FAppEventSlot)
        }
    }

    override fun GetActionBar(): android.support.v7.widget.Toolbar? {
        // Returns null until the root view exists, for example before the layout is inflated.
        return if (getFRootView() != null)
            getFRootView()?.findViewById<View>(R.id.toolbar) as android.support.v7.widget.Toolbar
        else
            null
    }

    override fun getViewResourceId(): Int {
        return R.layout.fragment_myapps
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With retainInstance set, the fragment instance and its fields survive activity
        // recreation.
        retainInstance = true
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        FMenu_List = menu!!.add(1, MenuItem_App_List_Mode, 0, R.string.apps_list_mode)
        FMenu_Grid = menu.add(1, MenuItem_App_Grid_Mode, 0, R.string.apps_grid_mode)
        menu.setGroupCheckable(1, true, true)
        menu.add(0, MenuItem_App_Store, 0, R.string.app_store)
        // Replays the check stored by the last SwitchTo call, so the saved mode shows as checked
        // as soon as the menu appears.
        if (OnMenuInited != null)
            OnMenuInited!!()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onDestroy() {
        getActivity()!!.unregisterReceiver(FAppInstallUnInstallReceiver)
        getActivity()!!.unregisterReceiver(FLoginResultReceiver)
        // The event center may never have been created, so Instance is read with a safe call.
        HqAppEventCenter.Instance?.UnRegistEventSlot(FAppEventSlot)
        super.onDestroy()
    }

    /**
     * Dispatches on the item id: grid, list or app store. Every path still returns the result of
     * the super call.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item!!.itemId == MenuItem_App_Grid_Mode)
            SwitchToGridView()
        else if (item!!.itemId == MenuItem_App_List_Mode)
            SwitchToListView()
        else if (item!!.itemId == MenuItem_App_Store)
            startActivity(Intent(getActivity(), HqAppStoreActivity::class.java))
        return super.onOptionsItemSelected(item)
    }

    override fun OnBackKeyPressed(): Boolean {
        // Always returns false for the back key.
        return false
    }
}
