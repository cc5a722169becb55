/*
 * Shows a paged list of classes grouped under day headers, loaded from HqClassDataProvider. FType
 * picks the provider query and whether the create button shows, and FIsHistory is passed to every
 * query; both come from the arguments bundle and are saved with the instance state. LoadMyClasses
 * requests page FPage, and its callback runs RefreshView to append the rows and then advances
 * FPage. Pull-to-refresh and ReloadMyClass reset FPage to 0, which clears the list and starts
 * over, while load-more simply asks for the next page; view updates after each load are posted
 * through FHandler.
 */
package com.talrara.classroom.fragments

import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.talrara.classroom.R
import com.talrara.classroom.adapters.HqClassSectionListAdaper
import com.talrara.classroom.classes.HqClass
import com.talrara.classroom.classes.HqClassDataProvider
import com.talrara.hqcommon.HqBaseFragmentV4
import com.talrara.hqcommon.controls.HqLoadingEmptyView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadmoreListener

class HqClassListFragment : HqBaseFragmentV4() {
    private var FType: Int = 0
    private var FIsHistory: Boolean = false
    var OnClassItemClicked: ((HqClass) -> Unit)? = null
    private var FAdapter: HqClassSectionListAdaper? = null
    private var FRefreshlayout: SmartRefreshLayout? = null
    private var FMyClassList: RecyclerView? = null
    /**
     * Created with the fragment, so it posts to the looper of the thread that built it; the
     * adapter and RefreshView use it to get from provider callbacks back to that thread.
     */
    private val FHandler = Handler()
    private var FEmptyView: HqLoadingEmptyView? = null
    var OnCreateNewTutor: (() -> Unit)? = null
    /**
     * Index of the next page to request, and a value of 0 also makes LoadMyClasses clear the list
     * first.
     */
    private var FPage = 0

    override fun getViewResourceId(): Int {
        return R.layout.fragment_class_list
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps FType, FIsHistory, FPage and the callbacks across configuration changes, while the
        // saved bundle covers a full recreation.
        setRetainInstance(true)
    }


    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        outState?.putInt("type", FType)
        outState?.putBoolean("ishistory", FIsHistory)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null) {
            FType = savedInstanceState.getInt("type")
            FIsHistory = savedInstanceState.getBoolean("ishistory")
        }
    }

    override fun InitControls(parentView: View) {
        FEmptyView = HqLoadingEmptyView(parentView.context)
        FEmptyView!!.setEmptyContent("暂无课程")
        FMyClassList = parentView.findViewById<View>(R.id.myclasslist) as RecyclerView
        FMyClassList!!.layoutManager = LinearLayoutManager(parentView.context)

        FMyClassList!!.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))

        val fab = parentView.findViewById<View>(R.id.fab)
        // findViewById called on fab with fab's own id returns fab itself, so this toggles that
        // same view, which is shown only when FType is 2.
        val btnfab = fab.findViewById<View>(R.id.fab)
        btnfab.visibility = if (FType == 2) View.VISIBLE else View.GONE
        fab.setOnClickListener {
            if (OnCreateNewTutor != null) {
                OnCreateNewTutor!!.invoke()
            }
        }

        FAdapter = HqClassSectionListAdaper(FType)
        FAdapter!!.setEmptyView(FEmptyView);
        FAdapter!!.setRunOnUiThread { FHandler.post(it) }
        // Header rows carry only a date string, so clicks on them are ignored, and other rows pass
        // their HqClass to OnClassItemClicked.
        FAdapter!!.setOnItemClickListener { adapter, view, position ->
            val item = adapter.getItem(position)
            with(item as HqClassSectionListAdaper.ClassSectionEntity) {
                if (!isHeader) {
                    if (OnClassItemClicked != null) {
                        OnClassItemClicked!!.invoke(t)
                    }
                }
            }
        }

        FMyClassList!!.adapter = FAdapter

        FRefreshlayout = parentView.findViewById<View>(R.id.refreshlayout) as SmartRefreshLayout
        FRefreshlayout!!.setOnRefreshLoadmoreListener(object : OnRefreshLoadmoreListener {
            override fun onLoadmore(refreshlayout: RefreshLayout?) {
                LoadMyClasses()
            }

            override fun onRefresh(refreshlayout: RefreshLayout?) {
                FPage = 0;
                LoadMyClasses()
            }
        })
        LoadMyClasses()
    }

    private fun LoadMyClasses() {
        if (FPage == 0) {
            FAdapter!!.Clear()
            FAdapter!!.notifyDataSetChanged()
        }
        // FPage is advanced only after a response arrives, even when the list is null, so the next
        // load-more asks for the following index.
        val processdata: (List<HqClass>?) -> Unit = { classeslist ->
            RefreshView(classeslist)
            FPage++
        }
        // An FType other than 0, 1 or 2 sends no request at all.
        when (FType) {
            0 -> HqClassDataProvider.Instance!!.GetStudentCoaches(FPage, FIsHistory) { list, _ -> processdata(list) }
            1 -> HqClassDataProvider.Instance!!.GetTeacherCoaches(FPage, FIsHistory) { list, _ -> processdata(list) }
            2 -> HqClassDataProvider.Instance!!.GetAdminCoaches(FPage, FIsHistory) { list, _ -> processdata(list) }
        }
        FEmptyView!!.setLoadingStatus(HqLoadingEmptyView.HqLoadingStatus.Loading)
    }

    private fun RefreshView(classlist: List<HqClass>?) {
        // Stays true when the list is null, which turns load-more off.
        var isfinish=true
        if (classlist != null) {
            val classes = ArrayList<HqClassSectionListAdaper.ClassSectionEntity>()
            classlist.forEach {
                // The header text is the part of beginTime before the first space, with dashes
                // turned into slashes, and classes that share it are grouped under one header.
                val timestr = it.beginTime.split(" ").get(0).replace("-", "/")
                val classSectionEntity = HqClassSectionListAdaper.ClassSectionEntity(timestr)
                // The lookup covers only this batch, so a day that continues onto the next page
                // gets a second header there.
                var result = classes.find { it.header == timestr }
                if (result == null) {
                    classes.add(classSectionEntity)
                }

                val classSectionEntity1 = HqClassSectionListAdaper.ClassSectionEntity(it)
                classes.add(classSectionEntity1)
            }

            FAdapter!!.AddClasses(classes)

            // A page shorter than FPageSize ends paging: a full page keeps load-more on, and any
            // smaller one marks that there is no more data.
            isfinish=classlist.size<HqClassDataProvider.FPageSize
        }
        FHandler.post {
            FAdapter!!.notifyDataSetChanged()
            FRefreshlayout!!.finishLoadmore(0, true, isfinish);
            FRefreshlayout!!.finishRefresh()
            // A null list means the request failed and shows the error state, and the Empty state
            // only becomes visible while the adapter holds no rows.
            FEmptyView!!.setLoadingStatus(if (classlist != null) HqLoadingEmptyView.HqLoadingStatus.Empty else HqLoadingEmptyView.HqLoadingStatus.Error)
        }
    }

    override fun OnPermissionGranted(permission: String) {
    }

    override fun OnBackKeyPressed(): Boolean {
        return false
    }

    /**
     * Arguments set before the view is built choose the query and the title, which is either the
     * ended-classes title or the regular list title.
     */
    override fun setArguments(args: Bundle?) {
        super.setArguments(args)
        if (args != null) {
            FType = args.getInt("type")
            FIsHistory = args.getBoolean("ishistory")
            setTitle(if (FIsHistory) "已结束" else "课程列表")
        }
    }

    /**
     * Behaves the same as pull-to-refresh: it clears the list and loads page 0 again.
     */
    fun ReloadMyClass() {
        FPage = 0;
        LoadMyClasses()
    }
}
