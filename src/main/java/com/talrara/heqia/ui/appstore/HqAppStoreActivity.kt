/*
 * Lists store apps in a ListView one page at a time, appending each page fetched from
 * HqPlatformCore, and opens the detail screen for a tapped app. FPage, FLoading and FHasMore
 * together gate loading. Only one request runs at a time, and loading stops after a page shorter
 * than HqPlatformCore.PageSize_App. Scrolling to the end asks for the next page. Coming back from
 * the detail screen with RESULT_OK loads everything again from page 1.
 */
package com.talrara.heqia.ui.appstore

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.talrara.heqia.R
import com.talrara.heqia.base.HqStoreApp
import com.talrara.heqia.core.utils.HqImageOptions
import com.talrara.heqia.os.HqPlatformCore
import com.talrara.hqcommon.HqBackableActivity

/**
 * 应用市场：分页列出可安装的应用，点一个打开它的详情（安装、卸载）
 */
class HqAppStoreActivity : HqBackableActivity() {
    private val FApps = ArrayList<HqStoreApp>()
    /**
     * The last page loaded successfully; 0 before any.
     */
    private var FPage = 0
    private var FLoading = false
    private var FHasMore = true
    private val RequestCode_Detail = 901

    private val FAdapter = object : BaseAdapter() {
        override fun getCount(): Int = FApps.size

        override fun getItem(position: Int): Any = FApps[position]

        override fun getItemId(position: Int): Long = position.toLong()

        // Rows reuse convertView, so every field is rebound for each position.
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: layoutInflater.inflate(R.layout.item_list_userapp, parent, false)
            val app = FApps[position]
            view.findViewById<TextView>(R.id.appname).text = app.name
            view.findViewById<TextView>(R.id.appdesc).text = app.desc
            org.xutils.x.image().bind(view.findViewById<ImageView>(R.id.appimg), app.icon, HqImageOptions.getAppIconSmallImageOptions())
            return view
        }
    }

    override fun SetContentView() {
        setContentView(R.layout.activity_app_store)
    }

    override fun SetupActivity() {
        super.SetupActivity()
        SetupActionbar(R.id.toolbar)
        val list = findViewById<ListView>(R.id.storelist)
        list.adapter = FAdapter
        // The tapped app travels to the detail screen as an intent extra, and the result comes
        // back to onActivityResult under RequestCode_Detail.
        list.setOnItemClickListener { _, _, position, _ ->
            startActivityForResult(Intent(this, HqAppStoreDetailActivity::class.java).putExtra("app", FApps[position]), RequestCode_Detail)
        }
        // The next page is loaded when the list is scrolled to its end
        list.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
            }

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // onScroll fires often, also during layout, and LoadPage's guards drop the
                // repeats. For example, with 20 rows, firstVisibleItem 15 and 5 visible, 15 + 5 >=
                // 20 loads page 2.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) LoadPage(FPage + 1)
            }
        })
        // The first load happens during setup.
        LoadPage(1)
    }

    private fun LoadPage(page: Int) {
        // A request already running, or an earlier short page, makes this call do nothing.
        if (FLoading || !FHasMore) return
        FLoading = true
        // FLoading is reset on success and on failure. After a failure FPage is unchanged, so the
        // next scroll to the end retries the same page.
        HqPlatformCore.getInstance()!!.LoadUserStoreApps(page) { list, err ->
            FLoading = false
            if (list != null) {
                // Page 1 replaces the list; later pages append to it.
                if (page == 1) FApps.clear()
                FApps.addAll(list)
                FPage = page
                // A short page is the last one
                FHasMore = list.size >= HqPlatformCore.PageSize_App
                FAdapter.notifyDataSetChanged()
            } else if (err != null)
                Toast.makeText(this, err, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // An app was installed or uninstalled: the list is loaded again with the new install states
        if (requestCode == RequestCode_Detail && resultCode == Activity.RESULT_OK) {
            // Without this reset, an earlier short page would keep LoadPage from reloading.
            FHasMore = true
            LoadPage(1)
        }
    }
}
