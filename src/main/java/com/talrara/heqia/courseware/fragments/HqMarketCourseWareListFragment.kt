/*
 * Shows a paged list of published courseware from the shared HqCourseDataProvider, with
 * pull-to-refresh, load-more, a text search and grade and subject filters. RefreshData clears the
 * adapter and resets FPageNo to 0. LoadData then reads the current filters back from the views,
 * and SearchMarketCourseWareList asks the provider for page FPageNo. Each non-null answer is added
 * to the adapter on the UI thread and moves the page forward. A receiver registered in
 * InitControls and unregistered in onDestroyView reloads the categories and then the list when
 * courseware is published.
 */
package com.talrara.heqia.courseware.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.talrara.heqia.courseware.R
import com.talrara.heqia.courseware.classes.HqCategoryItem
import com.talrara.heqia.courseware.classes.HqCourseCategory
import com.talrara.heqia.courseware.classes.HqCourseDataProvider
import com.talrara.heqia.courseware.classes.HqCourseWare
import com.talrara.heqia.courseware.classes.HqPublishedCourseWare
import com.talrara.heqia.courseware.controls.HqCategoryPopWindow
import com.talrara.heqia.courseware.utils.HqCourseWareConsts
import com.talrara.hqcommon.HqBaseFragmentV4
import com.talrara.hqcommon.controls.HqLoadingEmptyView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

class HqMarketCourseWareListFragment : HqBaseFragmentV4(), View.OnClickListener {
    private var FMenuSearchImage: MenuItem? = null
    private var FMenuSearchText: MenuItem? = null

    private var FTvTitle: TextView? = null
    private var FPnlSearch: LinearLayout? = null
    private var FEtSearch: EditText? = null

    private var FPnlCategory: LinearLayout? = null
    private var FTvGrade: TextView? = null
    private var FTvSubject: TextView? = null
    /**
     * These labels name the entries put at the front of the category lists, and LoadData strips
     * them from the label text.
     */
    val ALL_GRADE = "全部年级"
    val ALL_SUBJECT = "全部科目"
    /**
     * The setter writes the name into FTvGrade and reloads from page 0, so FTvGrade must be bound
     * first. LoadData filters on that label text, not on this field.
     */
    var selectedGrade: HqCategoryItem? = null
        set(item) {
            field = item
            FTvGrade!!.setText(item?.name)
            RefreshData()
        }
    var selectedSubject: HqCategoryItem? = null
        set(item) {
            field = item
            FTvSubject!!.setText(item?.name)
            RefreshData()
        }

    private var FMarketCourceWareList: RecyclerView? = null
    var FAdapter: HqCourseWareAdapter? = null
    var EmptyView: HqLoadingEmptyView? = null

    /**
     * Page index sent to Search. RefreshData sets it back to 0, and each non-null answer moves it
     * forward by one.
     */
    var FPageNo:Int = 0
    var FRefreshview: SmartRefreshLayout? = null

    var onCourseItemClicked: ((HqCourseWare)->Unit)? = null

    init {
        this.setHasOptionsMenu(true)
    }

    override fun getViewResourceId(): Int {
        return R.layout.fragment_market_courseware_list
    }

    override fun GetActionBar(): Toolbar {
        return this.getFRootView()!!.findViewById(R.id.toolbar)
    }

    override fun InitControls(view: View) {
        FTvTitle = view.findViewById(R.id.tv_title)
        FPnlSearch = view.findViewById(R.id.pnl_search)
        FEtSearch = view.findViewById(R.id.et_search)
        // Only the keyboard's search action reloads and returns true to consume the event; any
        // other action returns false.
        FEtSearch!!.setOnEditorActionListener { v, actionId, event ->
            when(actionId){
                EditorInfo.IME_ACTION_SEARCH -> {
                    RefreshData()
                    return@setOnEditorActionListener true
                }
                else -> {}
            }
            return@setOnEditorActionListener false
        }

        FRefreshview = view.findViewById(R.id.refresh_layout)
        FRefreshview!!.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(h: RefreshLayout?) {
                RefreshData()
            }
        })
        FRefreshview!!.setOnLoadmoreListener(object : OnLoadmoreListener {
            override fun onLoadmore(h: RefreshLayout) {
                LoadData()
            }
        })

        FMarketCourceWareList = view.findViewById(R.id.list_marketcourseware)
        FMarketCourceWareList!!.setLayoutManager(LinearLayoutManager(this.context))
        FMarketCourceWareList!!.addItemDecoration(DividerItemDecoration(this.getContext(), DividerItemDecoration.VERTICAL))
        FAdapter = HqCourseWareAdapter(this.context!!)
        EmptyView = HqLoadingEmptyView(this.context!!)
        FAdapter!!.setEmptyView(EmptyView!!)
        FMarketCourceWareList!!.setAdapter(FAdapter)
        // Each row is cast to HqPublishedCourseWare and passed on only when a listener is set.
        FAdapter!!.setOnItemClickListener { baseQuickAdapter, view, position ->
            val courseWare = baseQuickAdapter.getItem(position) as HqPublishedCourseWare
            if( onCourseItemClicked!=null){
                onCourseItemClicked!!(courseWare)
            }
        }

        FPnlCategory = view.findViewById(R.id.pnl_category)
        // This first load calls the search directly with empty filters because LoadData would
        // dereference FTvGrade and FTvSubject, which InitCategoryFilter has not bound yet.
        SearchMarketCourseWareList("", "", "")

        InitCategoryFilter(view)

        // Paired with the unregister in onDestroyView.
        context!!.registerReceiver(FCwChangeReceiver, IntentFilter(HqCourseWareConsts.BROADCAST_ACTION_COURSEWARE_PUBLISHED))
    }

    var FCourseCategory: HqCourseCategory? = null
    private fun InitCategoryFilter(view: View) {
        FTvGrade = view.findViewById(R.id.tv_grade)
        FTvSubject = view.findViewById(R.id.tv_subject)
        val provider = HqCourseDataProvider.getInstance()
        // The grade and subject panels become clickable only after categories arrive, so onClick
        // can dereference FCourseCategory. On a null answer they stay inert. Listeners are
        // attached through runOnUiThread because the callback's thread is not fixed here. The
        // front "all" entry carries the summed count: subjects with counts 3 and 5 give an entry
        // of 8.
        provider!!.GetGradeAndSubject(action = { cat, error->
            if( cat!=null ){
                FCourseCategory = cat
                FCourseCategory!!.subjects!!.add(0, HqCategoryItem(ALL_SUBJECT, cat!!.subjects!!.sumBy { it.count }))
                FCourseCategory!!.grades!!.add(0, HqCategoryItem(ALL_GRADE, cat!!.grades!!.sumBy { it.count }))
                activity?.runOnUiThread {
                    view.findViewById<View>(R.id.pnl_grade).setOnClickListener(this)
                    view.findViewById<View>(R.id.pnl_subject).setOnClickListener(this)
                }
            }
        })
    }


    private val FCwChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when(intent?.action){
                HqCourseWareConsts.BROADCAST_ACTION_COURSEWARE_PUBLISHED->{
                    Refresh()
                }
            }
        }
    }

    /**
     * Assumes InitControls registered the receiver for this view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        this.context!!.unregisterReceiver(FCwChangeReceiver)
    }

    /**
     * Reloads the category lists first and reloads the data only once they arrive. If the provider
     * returns no category, the list is left as it is.
     */
    fun Refresh(){
        RefreshCategory(action = {
            activity?.runOnUiThread {
                RefreshData()
            }
        })
    }

    override fun onClick(v: View) {
        when( v.id ){
            // The popup starts at the current selection. Its callback assigns the property, whose
            // setter updates the label and reloads the list.
            R.id.pnl_grade->HqCategoryPopWindow(activity!!, FCourseCategory!!.grades!!, selectedGrade, { grade->selectedGrade = grade }).showAsDropDown(v)
            R.id.pnl_subject->HqCategoryPopWindow(activity!!, FCourseCategory!!.subjects!!, selectedSubject, {subject->selectedSubject = subject}).showAsDropDown(v)
        }
    }

    /**
     * Items 101 and 102 are matched by reference in onOptionsItemSelected. The text item stays
     * hidden until search mode starts.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        FMenuSearchImage = menu.add(0, 101, 0, "搜索")
        FMenuSearchImage!!.setIcon(R.mipmap.search)
        FMenuSearchImage!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        FMenuSearchText = menu.add(0, 102, 0, "搜索")
        FMenuSearchText!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        FMenuSearchText!!.setVisible(false)

        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * The icon item enters search mode by swapping the title for the search panel. The text item
     * then runs the search. Both paths return true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when{
            item==FMenuSearchImage -> {
                FMenuSearchImage!!.isVisible = false
                FMenuSearchText!!.isVisible = true

                FTvTitle!!.visibility = View.GONE
                FPnlSearch!!.visibility = View.VISIBLE
            }
            item==FMenuSearchText -> {
                RefreshData()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun OnPermissionGranted(permission: String) {
    }

    override fun OnBackKeyPressed(): Boolean {
        return GoBack()
    }

    /**
     * Leaves search mode by restoring the title and icon, clearing the text and reloading
     * unfiltered by text. Outside search mode it returns false and leaves the back key unhandled.
     */
    private fun GoBack():Boolean{
        var processed = false;
        if( FPnlSearch!!.visibility==View.VISIBLE ){
            FMenuSearchImage!!.isVisible = true
            FMenuSearchText!!.isVisible = false

            FTvTitle!!.visibility = View.VISIBLE
            FPnlSearch!!.visibility = View.GONE

            FEtSearch!!.setText("")
            RefreshData()
            processed = true;
        }

        return processed
    }

    /**
     * Same category setup as InitCategoryFilter, but it runs the given action instead of wiring
     * click listeners. The action runs only when a category arrives.
     */
    private fun RefreshCategory(action: (()->Unit)){
        val provider = HqCourseDataProvider.getInstance()
        provider!!.GetGradeAndSubject(action = { cat, error->
            if( cat!=null ){
                FCourseCategory = cat
                FCourseCategory!!.subjects!!.add(0, HqCategoryItem(ALL_SUBJECT, cat!!.subjects!!.sumBy { it.count }))
                FCourseCategory!!.grades!!.add(0, HqCategoryItem(ALL_GRADE, cat!!.grades!!.sumBy { it.count }))
                action()
            }
        })
    }

    /**
     * Clearing and going back to page 0 keeps a new filter from being appended to the old results.
     * Clear sends no change notice, so the list is told here, before the answer (which may be a
     * failure that sends none either).
     */
    private fun RefreshData(){
        FAdapter!!.Clear()
        FAdapter!!.notifyDataSetChanged()
        FPageNo = 0
        LoadData()
    }

    /**
     * Text counts as a filter only while the search panel is shown. Each "all" label becomes an
     * empty string through replace, and any other label is sent as it reads.
     */
    private fun LoadData() {
        var title = ""
        if( FPnlSearch!!.visibility==View.VISIBLE ){
            title = FEtSearch!!.text.toString()
        }
        // the "all" entries stand for no filter
        SearchMarketCourseWareList(title, FTvSubject!!.text.toString().replace(ALL_SUBJECT, ""), FTvGrade!!.text.toString().replace(ALL_GRADE, ""))
    }

    /**
     * Empty strings mean no filter on that field.
     */
    private fun SearchMarketCourseWareList(search: String="", subject:String="", grade:String=""){
        val provider = HqCourseDataProvider.getInstance()
        provider!!.Search(search, subject, grade, FPageNo, action = {datas, error->
            if( datas==null ){
                // On failure the empty view shows the error state and load-more ends as failed.
                // FPageNo is not advanced, so the next load-more asks for the same page again.
                activity?.runOnUiThread {
                    EmptyView!!.setLoadingStatus(HqLoadingEmptyView.HqLoadingStatus.Error)
                    FRefreshview!!.finishLoadmore(false)
                    FRefreshview!!.finishRefresh()
                }
            }else{
                activity?.runOnUiThread {
                    // An empty page adds nothing, but the list is still notified.
                    if( datas.size>0 ){
                        FAdapter!!.addData(datas)
                    }
                    FAdapter!!.notifyDataSetChanged()
                    EmptyView!!.setLoadingStatus(HqLoadingEmptyView.HqLoadingStatus.Empty)
                    // The last argument marks the end of the data when the page is short: with a
                    // page size of 20, a page of 7 rows stops further load-more.
                    FRefreshview!!.finishLoadmore(0, true, datas.size < HqCourseDataProvider.FPageSize)
                    FRefreshview!!.finishRefresh()
                }

                // Runs in the provider callback itself, outside the UI-thread block. An empty
                // answer still advances the page.
                FPageNo++
            }
        })
    }
}
