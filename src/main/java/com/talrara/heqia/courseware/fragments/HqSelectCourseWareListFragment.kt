/*
 * Lists locally stored courseware with single selection and lets the host react to the chosen item
 * through OnCourseItemClicked. InitControls builds the empty view, refresh layout, list and
 * adapter, then runs the first load. LoadMyCourceWareList fills the adapter, ends any refresh and
 * sets the empty view's status. A pull to refresh clears the adapter and reloads. Tapping a row
 * marks it selected, redraws the list and then calls the callback if one is set.
 */
package com.talrara.heqia.courseware.fragments

import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView

import com.talrara.heqia.courseware.R
import com.talrara.heqia.courseware.classes.HqCourseDataProvider
import com.talrara.heqia.courseware.classes.HqCourseWare
import com.talrara.hqcommon.HqBaseFragmentV4
import com.talrara.hqcommon.controls.HqLoadingEmptyView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

class HqSelectCourseWareListFragment : HqBaseFragmentV4() {
    private var FMyCourceWareList: RecyclerView? = null
    private var FAdapter: HqCourseWareAdapter? = null
    private var FEmptyView: HqLoadingEmptyView? = null
    private var FRefreshlayout: SmartRefreshLayout? = null;
    /**
     * Optional; when left null, taps still move the selection but no one is told.
     */
    var OnCourseItemClicked: ((HqCourseWare)->Unit)? = null

    init {
        setHasOptionsMenu(true)
    }
    override fun getViewResourceId(): Int {
        return R.layout.fragment_mycourseware_list
    }

    /**
     * Reads FRootView rather than the view passed to InitControls, so it must only be called once
     * the root view exists.
     */
    override fun GetActionBar(): Toolbar {
        val rootView = FRootView
        return rootView!!.findViewById(R.id.toolbar) as Toolbar
    }

    override fun OnBackKeyPressed(): Boolean {
        return false
    }

    override fun OnPermissionGranted(permission: String)
    {
    }

    /**
     * Reads synchronously on the calling thread and appends to the adapter. Any load after the
     * first must clear the adapter beforehand, or every row would repeat.
     */
    private fun LoadMyCourceWareList() {
        val wares = HqCourseDataProvider.getInstance()!!.LoadLocalCourseWares()
        FAdapter!!.addData(wares)
        FAdapter!!.notifyDataSetChanged()
        // Also runs on the first load, when no refresh is in progress.
        FRefreshlayout!!.finishRefresh()
        // The status only shows while the list has no rows. A non-null result that yields nothing
        // reads as Empty, and a null result reads as Error.
        FEmptyView!!.setLoadingStatus(if (wares != null) HqLoadingEmptyView.HqLoadingStatus.Empty else HqLoadingEmptyView.HqLoadingStatus.Error)
   }

    override fun InitControls(view: View) {
        val fab: View = view.findViewById(R.id.fab)
        fab.visibility = View.GONE

        FEmptyView = HqLoadingEmptyView(activity)
        // Stays Loading until the first load replaces the status.
        FEmptyView!!.setLoadingStatus(HqLoadingEmptyView.HqLoadingStatus.Loading)

        val rootView = FRootView
        val title = rootView!!.findViewById(R.id.tv_title) as TextView
        title.text = getString(R.string.select_courseware)

        FRefreshlayout = view.findViewById(R.id.refresh_layout) as SmartRefreshLayout
        FRefreshlayout!!.setOnRefreshListener(object : OnRefreshListener {


            override fun onRefresh(refreshlayout: RefreshLayout) {
                FAdapter!!.Clear()
                LoadMyCourceWareList()
            }

        })

        FMyCourceWareList = view.findViewById(R.id.list_mycourceware) as RecyclerView
        FMyCourceWareList!!.layoutManager = LinearLayoutManager(activity)
        FMyCourceWareList!!.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
        FAdapter = HqCourseWareAdapter(view.context)
        FAdapter!!.setSelectable(true)
        FAdapter!!.setEmptyView(FEmptyView)
        FMyCourceWareList!!.adapter = FAdapter

        FAdapter!!.setOnItemClickListener({ baseAdapter, itemView, position ->
            val item = baseAdapter.getItem(position) as HqCourseWare
            FAdapter!!.setSelected(item)
            FAdapter!!.notifyDataSetChanged()
            if(OnCourseItemClicked != null)
            {
                OnCourseItemClicked!!(item)
            }
        })

        // Must come last, since the load dereferences the adapter, refresh layout and empty view
        // with !! and would throw if any were still null.
        LoadMyCourceWareList()
    }
}
