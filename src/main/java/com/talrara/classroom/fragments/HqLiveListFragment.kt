/*
 * Shows a paged, pull-to-refresh list of lives, grouped under one header per day, for the role
 * chosen by type. The role and history flag come from the arguments bundle. InitControls builds
 * the list, empty view and refresh layout, then starts the first load. LoadMyLives asks
 * HqLiveDataProvider for page FPage, and each callback goes through RefreshView, which adds the
 * grouped rows, before FPage advances. Refresh and ReloadMyLives reset FPage to 0 first, which
 * makes LoadMyLives clear the adapter before fetching.
 */
package com.talrara.classroom.fragments

import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.talrara.classroom.R
import com.talrara.classroom.adapters.HqLiveSectionListAdaper
import com.talrara.classroom.classes.HqLive
import com.talrara.classroom.classes.HqLiveDataProvider
import com.talrara.hqcommon.HqBaseFragmentV4
import com.talrara.hqcommon.controls.HqLoadingEmptyView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadmoreListener

/**
 * type and isHistory travel in the arguments, so a fragment the system recreates (after a turn or
 * a restore) gets them back through the no-argument constructor.
 */
class HqLiveListFragment() : HqBaseFragmentV4() {
    private var type: Int = 0
    private var isHistory: Boolean = false
    private var FAdapter: HqLiveSectionListAdaper? = null
    private var FMyClassList: RecyclerView? = null
    private var FEmptyView: HqLoadingEmptyView? = null
    private var FRefreshlayout: SmartRefreshLayout? = null
    /**
     * Zero-based page to request next; LoadMyLives clears the list when it is 0, and each provider
     * callback advances it by one.
     */
    private var FPage: Int = 0
    /**
     * Created with the constructing thread's looper; RefreshView and the adapter post their view
     * work through it.
     */
    private val FHandler = Handler()
    private var FRetryCount: Int = 0

    var onClassItemClicked: ((HqLive) -> Unit)? = null
    var onCreateNewTutor: (() -> Unit)? = null

    init {
        setTitle(if (isHistory) "已结束" else "直播列表")
    }

    constructor(type: Int, isHistory: Boolean) : this() {
        val args = Bundle()
        args.putInt("type", type)
        args.putBoolean("ishistory", isHistory)
        arguments = args
    }

    /**
     * Reading the fields here keeps type, isHistory and the title in step however the bundle is
     * set, whether from the secondary constructor or when the system recreates the fragment.
     */
    override fun setArguments(args: Bundle?) {
        super.setArguments(args)
        if (args != null) {
            type = args.getInt("type")
            isHistory = args.getBoolean("ishistory")
            setTitle(if (isHistory) "已结束" else "直播列表")
        }
    }

    /**
     * Callers decide the page: refresh and ReloadMyLives set FPage to 0 first, while load-more
     * keeps the current value. A type other than 0, 1 or 2 sends no request, so the list stays in
     * the loading state.
     */
    private fun LoadMyLives() {
        if (FPage == 0) {
            FAdapter!!.Clear()
            FAdapter!!.notifyDataSetChanged()
        }
        // The error argument of each callback is not read; only null data marks a failure in
        // RefreshView.
        val processdata = { data: List<HqLive>? ->
            RefreshView(data)
            FPage++
        }
        when (type) {
            0 -> {
                HqLiveDataProvider.Instance!!.GetStudentLives(FPage) { data, error ->
                    processdata(data)
                }
            }
            1 -> {
                HqLiveDataProvider.Instance!!.GetTeacherLives(FPage) { data, error ->
                    processdata(data)

                }
            }
            2->{
                HqLiveDataProvider.Instance!!.GetAdminLives(FPage) { data, error ->
                    processdata(data)
                }
            }
        }
        FEmptyView!!.setLoadingStatus(HqLoadingEmptyView.HqLoadingStatus.Loading)
    }

    /**
     * hasMore is true when data is null or the page holds fewer lives than
     * HqLiveDataProvider.FPageSize, e.g. 7 rows with a page size of 10; it is passed to
     * finishLoadmore as its last argument.
     */
    private fun RefreshView(data: List<HqLive>?) {
        val hasMore = data?.let {
            val lives=data.sortedByDescending { it.beginTime }
            val sectionlives = ArrayList<HqLiveSectionListAdaper.ClassSectionEntity>()
            // group lives under one header per day
            lives.forEach {
                // Takes the part of beginTime before the first space and swaps dashes for slashes,
                // so yyyy-MM-dd HH:mm becomes yyyy/MM/dd.
                val day = it.beginTime.split(" ")[0].replace("-", "/")
                val section = HqLiveSectionListAdaper.ClassSectionEntity(day)
                // Because lives are sorted newest first, each day's lives sit together, so a
                // header is added only before the first live of each day within this page.
                val index = sectionlives.firstOrNull { it.header == day }
                if (index == null) {
                    sectionlives.add(section)
                }
                sectionlives.add(HqLiveSectionListAdaper.ClassSectionEntity(it))
            }
            FAdapter!!.AddLives(sectionlives)
            lives.size < HqLiveDataProvider.FPageSize
        } ?: true
        // Posted so the adapter and layout are touched on FHandler's thread, whatever thread the
        // provider calls back on.
        FHandler.post {
            FAdapter!!.notifyDataSetChanged()
            FRefreshlayout!!.finishLoadmore(0, true, hasMore)
            FRefreshlayout!!.finishRefresh()
            // After a successful load the status becomes Empty, which only shows when the adapter
            // has no rows; null data shows Error.
            FEmptyView!!.setLoadingStatus(if (data != null) HqLoadingEmptyView.HqLoadingStatus.Empty else HqLoadingEmptyView.HqLoadingStatus.Error)
        }
    }

    override fun getViewResourceId(): Int = R.layout.fragment_live_list

    override fun InitControls(view: View) {
        FEmptyView = HqLoadingEmptyView(view.context)
        FEmptyView!!.setEmptyContent("暂无直播")
        FEmptyView!!.setLoadingStatus(HqLoadingEmptyView.HqLoadingStatus.Empty)
        FMyClassList = view.findViewById<View>(R.id.myclasslist) as RecyclerView
        FMyClassList!!.setLayoutManager(LinearLayoutManager(view.context))
        FMyClassList!!.addItemDecoration(
            DividerItemDecoration(
                getActivity(),
                DividerItemDecoration.VERTICAL
            )
        )
        val fab = view.findViewById<View>(R.id.fab)
        // The create button appears only for type 2, the list that loads admin lives.
        fab.findViewById<View>(R.id.fab).visibility =
            if (type == 2) View.VISIBLE else View.GONE
        fab.setOnClickListener {
            onCreateNewTutor?.invoke()
        }
        FAdapter = HqLiveSectionListAdaper(type)
        FAdapter!!.setEmptyView(FEmptyView)
        FAdapter!!.setRunOnUiThread { r: Runnable -> FHandler.post(r) }
        FAdapter!!.setOnItemClickListener { adapter, view, position ->
            val item = adapter.getItem(position) as HqLiveSectionListAdaper.ClassSectionEntity
            // Header rows carry only a day string, so only live rows reach onClassItemClicked.
            if (!item.isHeader) {
                onClassItemClicked?.invoke(item.t)
            }
        }
        FMyClassList!!.setAdapter(FAdapter)

        FRefreshlayout = view.findViewById<View>(R.id.refreshlayout) as SmartRefreshLayout
        FRefreshlayout!!.setOnRefreshLoadmoreListener(object : OnRefreshLoadmoreListener {
            override fun onLoadmore(refreshLayout: RefreshLayout?) {
                LoadMyLives()
            }

            override fun onRefresh(refreshLayout: RefreshLayout?) {
                FPage = 0
                LoadMyLives()
            }
        })
        // The first page loads only once the adapter and refresh layout exist, since LoadMyLives
        // and RefreshView dereference them with !!.
        LoadMyLives()
    }

    override fun OnBackKeyPressed(): Boolean = false

    override fun OnPermissionGranted(permission: String) {

    }

    /**
     * Public entry for a full reload from page 0, the same as a pull-to-refresh.
     */
    fun ReloadMyLives() {
        FPage = 0
        LoadMyLives()
    }
}
