/*
 * Shows the current user's apps in a RecyclerView that switches between a one-column list and a
 * four-column grid, with a loading/empty placeholder while apps are fetched. The constructor
 * inflates the layout, wires the adapter and empty view, starts the load and then applies the
 * current mode. Loaded apps and badge changes are applied through a Handler post, and only apps
 * whose application type is 0 reach the adapter. Item clicks are forwarded to the optional event
 * handler.
 */
package com.talrara.heqia.ui.controls

import android.content.Context
import android.os.Handler
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talrara.heqia.R
import com.talrara.heqia.base.HqUserApp
import com.talrara.heqia.core.utils.HqImageOptions
import com.talrara.heqia.os.HqPlatformCore
import com.talrara.hqcommon.controls.HqLoadingEmptyView

import org.xutils.x

class HqAppsListView : LinearLayout {
    /**
     * Obtained once per view; when it is null or has no current user, no load is started and the
     * empty view stays in the Loading state.
     */
    private val FAppsMgr: HqPlatformCore? = HqPlatformCore.getInstance()

    private var FEventHandler: IHqAppViewEvent? = null;
    var eventHandler: IHqAppViewEvent?
        get() = FEventHandler;
        set(v: IHqAppViewEvent?) {
            FEventHandler = v;
        }

    private lateinit var FContext: Context
    private lateinit var FAppListView: RecyclerView
    private lateinit var FItemDecoration: RecyclerView.ItemDecoration

    internal lateinit var FAdapter: HqAppsListAdapter
    internal lateinit var FEmptyView: HqLoadingEmptyView

    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * this view.
     */
    internal val FHandler = Handler();

    enum class HqListMode {
        List,
        Grid
    }

    private var FAppListMode: HqListMode = HqListMode.List
    var appListMode : HqListMode
        get() = FAppListMode
        set(v: HqListMode) {
            // Only a real change rebinds, so the divider is never added twice for the same mode.
            if (FAppListMode != v) {
                FAppListMode = v
                ChangeListMode()
            }
        }

    constructor(context: Context) : this(context, null)

    constructor(context: Context, set: AttributeSet?) : super(context, set) {
        FContext = context

        LayoutInflater.from(context).inflate(R.layout.ctrl_myapps_listview, this, true)

        FAppListView = findViewById(R.id.list_apps) as RecyclerView
        FItemDecoration = DividerItemDecoration(FContext, DividerItemDecoration.VERTICAL)

        // The span count of 5 is temporary; the ChangeListMode call at the end of the constructor
        // replaces it with 1 or 4.
        FAppListView.layoutManager = GridLayoutManager(FContext, 5)
        FAdapter = HqAppsListAdapter()
        FEmptyView = HqLoadingEmptyView(FContext)
        FEmptyView.loadingStatus = HqLoadingEmptyView.HqLoadingStatus.Loading
        FEmptyView.emptyContent = FContext.getString(R.string.noappsnow)
        FAdapter.setEmptyView(FEmptyView)
        FAppListView.adapter = FAdapter
        LoadUserApps()
        ChangeListMode()
    }

    /**
     * Must run after FAdapter is set, because it rebinds all rows so that convert reapplies
     * orientation and description visibility for the new mode.
     */
    private fun ChangeListMode() {
        (FAppListView.layoutManager as GridLayoutManager).spanCount = if (FAppListMode == HqListMode.List) 1 else 4
        FAdapter.notifyItemRangeChanged(0, FAdapter.itemCount)
        if (FAppListMode == HqListMode.List) {
            FAppListView.addItemDecoration(FItemDecoration)
        } else {
            // The divider is only wanted between full-width list rows, so grid mode removes it.
            FAppListView.removeItemDecoration(FItemDecoration)
        }

    }

    /**
     * 加载当前用户的所有应用
     */
    private fun LoadUserApps(callback: ((View)->Unit)? = null) {
        FEmptyView.loadingStatus = HqLoadingEmptyView.HqLoadingStatus.Loading
        if (FAppsMgr?.CurrUser != null) {
            // The callback is invoked outside the post, so the caller may run before the posted
            // block has added the apps and switched the empty view to Empty.
            FAppsMgr!!.LoadUserApps({ apps, error ->
                FHandler.post {
                    FAdapter.AddApps(apps)
                    FAdapter.notifyDataSetChanged()
                    FEmptyView.loadingStatus = HqLoadingEmptyView.HqLoadingStatus.Empty
                }
                callback?.invoke(this)
            })
        }
    }

    fun RefreshApps(callback: (View)->Unit) {
        // Clearing first keeps the reload from appending the same apps a second time.
        FAdapter.Clear()
        FAdapter.notifyDataSetChanged()
        LoadUserApps(callback)
    }

    /**
     * The lookup and change are posted, so they run after any adapter updates already queued; the
     * whole list is redrawn even when no app has that identify value.
     */
    fun SetAppBadge(appid: String, badge: String) {
        FHandler.post {
            val app: HqUserApp? = FAdapter.GetAppById(appid)
            if (app != null) {
                app.badge = badge
            }
            FAdapter.notifyDataSetChanged()
        }
    }

    inner class HqAppsListAdapter : BaseQuickAdapter<HqUserApp, BaseViewHolder>(R.layout.item_list_userapp) {

        override fun convert(viewholder: BaseViewHolder, app: HqUserApp) {
            val lay = viewholder.getView<LinearLayout>(R.id.itemroot)
            val desc = viewholder.getView<View>(R.id.appdesc)
            // Rows are recycled across mode changes, so both branches set every property the other
            // branch changes.
            if (FAppListMode == HqListMode.List) {
                lay.orientation = LinearLayout.HORIZONTAL
                lay.gravity = Gravity.NO_GRAVITY
                desc.visibility = View.VISIBLE
                (desc.parent as LinearLayout).gravity = Gravity.NO_GRAVITY
            } else {
                lay.gravity = Gravity.CENTER_HORIZONTAL
                (desc.parent as LinearLayout).gravity = Gravity.CENTER_HORIZONTAL
                lay.orientation = LinearLayout.VERTICAL
                desc.visibility = View.GONE
            }

            viewholder.setText(R.id.appname, app.application!!.name)
            viewholder.setText(R.id.appdesc, app.application!!.desc)
            viewholder.setText(R.id.appbadge, app.badge)
            val v = viewholder.getView<View>(R.id.appbadge)
            // TextUtils.isEmpty treats null and "" alike, so a cleared badge hides the badge view.
            v.visibility = if (TextUtils.isEmpty(app.badge)) View.GONE else View.VISIBLE
            org.xutils.x.image().bind(viewholder.getView<ImageView>(R.id.appimg), app.application!!.icon, HqImageOptions.getAppIconSmallImageOptions())
            viewholder.itemView.setOnClickListener {
                if (FEventHandler != null){
                    FEventHandler!!.OnAppClicked(this@HqAppsListView, app);
                }
            }
        }

        /**
         * Synchronized on the adapter so that AddApps and Clear do not run together.
         */
        @Synchronized
        fun AddApps(list: List<HqUserApp>) {
            // only entries whose application type is 0 are shown
            mData.addAll(list.filter { app -> app.application?.type == 0 })
        }

        @Synchronized
        fun Clear() {
            mData.clear()
        }

        fun GetAppById(i: Int): HqUserApp? {
            // Returns the first app with a matching appId, or null.
            return mData.firstOrNull { app -> app.appId == i  }
        }

        fun GetAppById(appid: String): HqUserApp? {
            // Matches the application's identify string, which is the key SetAppBadge passes in.
            return mData.firstOrNull { app -> app.application!!.identify == appid }
        }
    }
}
