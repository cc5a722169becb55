package com.talrara.heqia.courseware.fragments

import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.talrara.heqia.courseware.R
import com.talrara.heqia.courseware.classes.HqCourseDataProvider
import com.talrara.heqia.courseware.classes.HqCourseWare
import com.talrara.heqia.courseware.classes.HqPublishedCourseWare
import com.talrara.hqcommon.HqBaseFragmentV4
import com.talrara.hqcommon.controls.HqLoadingEmptyView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

/**
 * Every page request below is filtered by this author id, which is fixed for the fragment's
 * lifetime. The id travels in the arguments, so a fragment the system recreates (after a turn or a
 * restore) gets it back through the no-argument constructor.
 */
class HqUserCourseWareListFragment() : HqBaseFragmentV4() {

    private var FAuthorId: Int = 0
    private var FMarketCourceWareList: RecyclerView? = null
    private var OnCourseItemClicked: ((HqCourseWare) -> Unit)? = null

    init {
        setHasOptionsMenu(true)
    }

    constructor(authorId: Int) : this() {
        val args = Bundle()
        args.putInt("authorid", authorId)
        arguments = args
    }

    override fun setArguments(args: Bundle?) {
        super.setArguments(args)
        if (args != null) {
            FAuthorId = args.getInt("authorid")
        }
    }

    override fun InitControls(view: View) {
        FRefreshview = view.findViewById(R.id.refresh_layout) as SmartRefreshLayout
        FRefreshview!!.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                RefreshData()
            }
        })
        FRefreshview!!.setOnLoadmoreListener(object : OnLoadmoreListener {
            override fun onLoadmore(refreshLayout: RefreshLayout) {
                LoadData()
            }
        })

        FMarketCourceWareList = view.findViewById(R.id.list_marketcourseware) as RecyclerView
        FMarketCourceWareList!!.layoutManager = LinearLayoutManager(context)
        FMarketCourceWareList!!.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        FAdapter = HqCourseWareAdapter(context)
        EmptyView = HqLoadingEmptyView(context)
        FAdapter!!.setEmptyView(EmptyView)
        FMarketCourceWareList!!.adapter = FAdapter
        FAdapter!!.setOnItemClickListener { baseQuickAdapter, _, i ->
            val item = baseQuickAdapter.getItem(i) as HqPublishedCourseWare
            if (OnCourseItemClicked != null) {
                OnCourseItemClicked!!.invoke(item)
            }
        }

        // Initial load runs last because RefreshData dereferences FAdapter and EmptyView with !!,
        // so they must already be set.
        RefreshData()
    }

    override fun getViewResourceId(): Int {
        return R.layout.fragment_user_courseware_list
    }

    override fun OnPermissionGranted(permission: String) {

    }

    override fun OnBackKeyPressed(): Boolean {
        activity.finish()
        return true
    }

    private var FAdapter: HqCourseWareAdapter? = null
    private var FPageNo: Int = 0

    private fun LoadData() {
        // View updates go through runOnUiThread because this callback may not run on the main
        // thread; an answer that comes after the fragment has left its activity updates no view.
        HqCourseDataProvider.Instance!!.GetCoursesByUser(FPageNo, FAuthorId) { t, _ ->
            if (t == null) {
                activity?.runOnUiThread {
                    EmptyView!!.LoadingStatus = HqLoadingEmptyView.HqLoadingStatus.Error
                    FRefreshview!!.finishLoadmore(false)
                    FRefreshview!!.finishRefresh()
                }
            } else {
                // An empty page adds nothing but still sets the Empty status and advances the page
                // number.
                if (t.size > 0) {
                    FAdapter!!.addData(t)
                }
                activity?.runOnUiThread {
                    FAdapter!!.notifyDataSetChanged()
                    EmptyView!!.LoadingStatus = HqLoadingEmptyView.HqLoadingStatus.Empty
                    // The third argument is true when the page came back short, e.g. with a page
                    // size of 20, a page of 7 items gives true.
                    FRefreshview!!.finishLoadmore(0, true, t.size < HqCourseDataProvider.FPageSize)
                    FRefreshview!!.finishRefresh()
                }
                // The page number only advances on a non-null result, so after an error the next
                // load-more requests the same page again.
                FPageNo++
            }
        }
    }

    private fun RefreshData() {
        // Clearing and resetting to page 0 makes a refresh replace the list instead of appending
        // to it. Clear sends no change notice, so the list is told here, before the answer (which
        // may be a failure that sends none either).
        FAdapter!!.Clear()
        FAdapter!!.notifyDataSetChanged()
        FPageNo = 0
        LoadData()
    }

    private var EmptyView: HqLoadingEmptyView? = null

    private var FRefreshview: SmartRefreshLayout? = null

    var onCourseItemClicked: ((HqCourseWare) -> Unit)?
        get() {
            return OnCourseItemClicked
        }
        set(value) {
            OnCourseItemClicked = value
        }
}
