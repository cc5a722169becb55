/*
 * Shows a paged, scroll-to-load list of events for the app passed in the "app" intent extra.
 * SetupActivity reads that app, wires up the toolbar, list and refresh layout, then requests the
 * first page, and the load-more listener requests each further page. LoadAppEvents and its
 * callback share FPage as the next page index, while every row takes its icon and name from FApp.
 */
package com.talrara.heqia.ui.activity

import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.talrara.heqia.R
import com.talrara.heqia.base.HqUserApp
import com.talrara.heqia.core.utils.HqAppLauncher
import com.talrara.heqia.core.utils.HqImageOptions
import com.talrara.heqia.os.HqPlatformCore
import com.talrara.heqia.os.events.HqAppEvent
import com.talrara.heqia.os.events.HqAppEventCenter
import com.talrara.hqcommon.HqBackableActivity
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener

import org.xutils.x

class HqAppDetailEventsActivity : HqBackableActivity() {

    /**
     * Set from the extra in SetupActivity before the first load, because both the load callback
     * and convert dereference it with !!.
     */
    private var FApp: HqUserApp? = null

    private var FPage: Int = 0

    private var FTitle: TextView? = null

    private var FAppEventList: RecyclerView? = null
    private var FAdapter: HqAppEventsAdapter? = null
    private var FRefreshLayout: SmartRefreshLayout? = null

    /**
     * Fetches page FPage for the app's identify, then on the UI thread appends the results and
     * ends the load-more spinner.
     */
    private fun LoadAppEvents() {

        HqAppEventCenter.Instance!!.LoadAppEvents(FApp!!.application!!.identify, FPage) { events ->

            runOnUiThread {
                // Example: with a page size of 20, a reply of 7 events appends 7 rows, moves FPage
                // from 0 to 1 and marks no more data, so load-more stops.
                if (events.size > 0) {
                    FAdapter!!.Add(events)
                    FAdapter!!.notifyDataSetChanged()
                }

                // This is advanced even for an empty page, so the next load-more asks for the
                // following page.
                FPage += 1

                // finish load-more; a short page means there is no more data
                FRefreshLayout!!.finishLoadmore(0, true, events.size < HqAppEventCenter.FPageSize)
            }
        }
    }

    override fun SetContentView() {
        setContentView(R.layout.activity_app_detail_events)
    }

    override fun SetupActivity() {
        super.SetupActivity()

        SetupActionbar(R.id.toolbar)

        FApp = intent.getSerializableExtra("app") as HqUserApp

        FTitle = findViewById(R.id.toolbartitle) as TextView
        FTitle!!.text = getString(R.string.app_events, FApp!!.application!!.name)

        FAppEventList = findViewById(R.id.list_appevents) as RecyclerView
        FAppEventList!!.layoutManager = LinearLayoutManager(this)
        FAppEventList!!.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        FRefreshLayout = findViewById(R.id.refreshlayout) as SmartRefreshLayout
        FRefreshLayout!!.setOnLoadmoreListener(object : OnLoadmoreListener {
            override fun onLoadmore(refreshLayout: RefreshLayout) {
                LoadAppEvents()
            }
        })

        // The adapter must exist before the first LoadAppEvents call, since the callback uses
        // FAdapter with !!.
        FAdapter = HqAppEventsAdapter()
        FAppEventList!!.adapter = FAdapter

        LoadAppEvents()
    }

    inner class HqAppEventsAdapter : com.chad.library.adapter.base.BaseQuickAdapter<HqAppEvent, com.chad.library.adapter.base.BaseViewHolder>(R.layout.item_app_event_detail) {

        /**
         * Appends without notifying, so the caller must call notifyDataSetChanged itself.
         */
        fun Add(list: List<HqAppEvent>) {
            mData.addAll(list)
        }

        override fun convert(holder: com.chad.library.adapter.base.BaseViewHolder?, event: HqAppEvent) {

            x.image().bind(holder!!.getView(R.id.appimg) as ImageView, FApp!!.application!!.icon, HqImageOptions.getAppIconSmallImageOptions())
            holder.setText(R.id.appname, FApp!!.application!!.name)
            holder.setText(R.id.eventmsg, event.content)
            holder.setText(R.id.eventargs, event.args)
            // Hidden when args is null or empty, so rows without arguments take no extra space.
            holder.getView<TextView>(R.id.eventargs).visibility = if (TextUtils.isEmpty(event.args)) View.GONE else View.VISIBLE
            holder.setText(R.id.eventtime, event.time)

            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {

                    // Tapping a row does nothing when the event's app has an appId of 0 or less.
                    if (event.app!!.appId > 0) {
                        HqAppLauncher.RunApp(this@HqAppDetailEventsActivity, HqPlatformCore.instance!!, event.app!!)
                    }
                }
            })
        }
    }
}
