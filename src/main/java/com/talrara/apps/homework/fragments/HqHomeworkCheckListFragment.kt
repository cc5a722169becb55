/*
 * Shows the homework items waiting to be graded in a pull-to-refresh list, loaded through
 * HqHomeworkDataProvider.GetMyAuditWorks. InitControls wires the views and starts the first load.
 * RefreshData then either replaces the adapter rows on the UI thread or shows the returned message
 * as a toast, and ends the pull animation in both cases. Tapping a row opens the details screen,
 * and the by-date panel opens a date-filtered list. Both screens use REQUEST_CODE_DETAILS, so an
 * OK result from either one reloads the list.
 */
package com.talrara.apps.homework.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talrara.apps.homework.R
import com.talrara.apps.homework.classes.HqHomeWork
import com.talrara.apps.homework.classes.HqHomeworkDataProvider
import com.talrara.apps.homework.utils.HqHomeworkColorUtils
import com.talrara.apps.homework.utils.HqHomeworkLauncher
import com.talrara.hqcommon.HqBaseFragmentV4
import com.talrara.hqcommon.controls.HqLoadingEmptyView
import com.melnoto.drawingutils.QhUIUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import org.xutils.image.ImageOptions
import org.xutils.x

class HqHomeworkCheckListFragment:HqBaseFragmentV4() {

    init { setTitle("批改") }
    override fun getViewResourceId(): Int {
        return R.layout.fragment_homework_check
    }

    /**
     * These stay null until InitControls runs, and RefreshData dereferences them with !!, so a
     * refresh must not start before InitControls.
     */
    private var FRefreshlayout:SmartRefreshLayout?=null
    private var FListView:RecyclerView?=null
    private var FAdapter:HomeworkAdapter?=null

    override fun OnPermissionGranted(permission: String) {
    }

    override fun InitControls(view:View){
        FRefreshlayout=view.findViewById(R.id.refreshlayout) as SmartRefreshLayout
        FRefreshlayout!!.setOnRefreshListener(object :OnRefreshListener{
            override fun onRefresh(layout: RefreshLayout) {
                RefreshData()
            }

        })
        FListView=view.findViewById(R.id.rcyv_homework) as RecyclerView
        FListView!!.layoutManager=LinearLayoutManager(context)
        FAdapter=HomeworkAdapter()
        // The empty view is set to Empty from the start, so a list with no rows shows the empty
        // state rather than a loading indicator.
        FAdapter!!.setEmptyView(HqLoadingEmptyView(activity).apply {
            setLoadingStatus(HqLoadingEmptyView.HqLoadingStatus.Empty)
        })
        FListView!!.adapter=FAdapter

        val dividerItemDecoration = DividerItemDecoration(context,DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.divider))
        FListView!!.addItemDecoration(dividerItemDecoration)

        FAdapter!!.setOnItemClickListener(object :BaseQuickAdapter.OnItemClickListener{
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {

                // Clicks that QhUIUtils.isFastClick flags are dropped, so a quick double tap
                // starts the details screen only once.
                if(!QhUIUtils.isFastClick()){
                    val work=adapter.getItem(position) as HqHomeWork
                    HqHomeworkLauncher.ShowHomeworkDetailsActivity(this@HqHomeworkCheckListFragment,work,REQUEST_CODE_DETAILS)
                }
            }
        })
        view.findViewById<View>(R.id.pnl_view_by_date).setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                // This shares the details request code, so returning from the date view with
                // RESULT_OK also triggers RefreshData.
                HqHomeworkLauncher.ShowHomeworkCheckListByDateActivity(this@HqHomeworkCheckListFragment,REQUEST_CODE_DETAILS)
            }

        })

        RefreshData()
    }
    override fun OnBackKeyPressed():Boolean{
        return false
    }

    /**
     * A null or empty msg counts as success. For example, three works with msg "" clear the list
     * and show three rows, and null works leave it empty. Each UI change goes through
     * activity?.runOnUiThread, so it is skipped when the fragment has no activity.
     */
    fun RefreshData(){
        HqHomeworkDataProvider.getInstance()!!.GetMyAuditWorks { works, msg ->
            if(msg==null||msg.isEmpty()){
                activity?.runOnUiThread {
                    FAdapter!!.Clear()
                    if(works!=null)FAdapter!!.AddAll(works)
                    // Clear and AddAll change only the backing list. Nothing on screen changes until
                    // this notify; all three run on the UI thread.
                    FAdapter!!.notifyDataSetChanged()
                }
            }
            else{
                activity?.runOnUiThread {
                    Toast.makeText(context,msg,Toast.LENGTH_SHORT).show()
                }
            }
            // This sits outside both runOnUiThread blocks, so the pull animation ends on success
            // and on error alike, on whatever thread the callback runs.
            FRefreshlayout!!.finishRefresh()
        }
    }

    /**
     * AddAll and Clear edit the base adapter's data list directly and do not notify, so callers
     * must call notifyDataSetChanged themselves.
     */
    inner class HomeworkAdapter:BaseQuickAdapter<HqHomeWork,BaseViewHolder>(R.layout.item_homework_check){


        fun AddAll(listwork: ArrayList<HqHomeWork>) {
            data.addAll(listwork)
        }

        fun Clear(){
            data.clear()
        }

        override fun convert(viewHolder: BaseViewHolder, homeWork: HqHomeWork) {
            viewHolder.setText(R.id.tv_name,homeWork.Name)
            // The status text puts Count before a fixed suffix; Count 5 gives "5人待批改".
            viewHolder.setText(R.id.tv_status,"${homeWork.Count}人待批改")

            // The background color is set before either image branch, so it sits behind both the
            // placeholder icon and a loaded thumbnail.
            val color=HqHomeworkColorUtils.getRandomColor(homeWork.Name)
            viewHolder.setBackgroundColor(R.id.iv_thumb,color)

            // A null or empty Thumb falls back to the bundled homework icon. Otherwise the xUtils
            // image loader binds Thumb into the view with default options.
            if(homeWork.Thumb.isNullOrEmpty()){
                viewHolder.setImageResource(R.id.iv_thumb,R.mipmap.homework)
            }
            else{
                x.image().bind(viewHolder.getView<ImageView>(R.id.iv_thumb), homeWork.Thumb, ImageOptions.DEFAULT)
            }
        }

    }

    private val REQUEST_CODE_DETAILS: Int=101
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK reloads, so a cancelled child screen leaves the current rows untouched.
        if(resultCode == Activity.RESULT_OK){
            when(requestCode){
                REQUEST_CODE_DETAILS->
                {
                    RefreshData()
                }
           }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With retainInstance set, this fragment object and its adapter survive activity
        // recreation instead of being rebuilt.
        retainInstance = true
    }
}
