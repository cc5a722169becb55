/*
 * Shows a student's homework that has not yet expired, and opens the screen for writing, viewing
 * or asking about it. SetupActivity first initialises HqHomeworkDataProvider, and only in its
 * ready callback runs the first load. Every later `getInstance()!!` call relies on that order.
 * Each load replaces the adapter's rows and turns the ask panel on or off, and it runs again on
 * pull-to-refresh or when the writing screen returns RESULT_OK. Tapping a row picks one of three
 * paths by `workStatus`, each a chain of provider callbacks that ends by launching another
 * activity.
 */
package com.talrara.apps.homework

import android.app.Activity
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talrara.apps.homework.classes.HqHomeWork
import com.talrara.apps.homework.classes.HqHomeworkDataProvider
import com.talrara.apps.homework.classes.HqHomeworkFeedBack
import com.talrara.apps.homework.utils.HqHomeworkColorUtils
import com.talrara.apps.homework.utils.HqHomeworkConvertor
import com.talrara.apps.homework.utils.HqHomeworkLauncher
import com.talrara.hqcommon.HqAppActivity
import com.talrara.hqcommon.controls.HqLoadingEmptyView
import com.melnoto.drawingutils.QhUIUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import org.xutils.image.ImageOptions
import org.xutils.x
import java.io.File

class HqStudentHomeworkListActivity : HqAppActivity() {

    private lateinit var FRecycleView: RecyclerView
    lateinit var FAdapter : HqHomeworkAdapter
    lateinit var FRefreshLayout: SmartRefreshLayout
    lateinit var FPnlAsk : LinearLayout
    lateinit var FImgAsk : ImageView
    /**
     * Passed to the writing screen so onActivityResult can tell its result apart and reload the
     * list.
     */
    val REQUEST_CODE_WRITEHOMEWORK = 1000

    /**
     * Handles only `pnl_ask`. It collects the distinct teacher ids of the rows now in the adapter,
     * in first-seen order (teachers 7, 3, 7 give [7, 3]), and passes them to the question screen.
     */
    private val OnclickListener : View.OnClickListener = object : View.OnClickListener {
        override fun onClick(p0: View?) {
            if(p0 != null){
                when(p0.getId()){
                    R.id.pnl_ask ->{
                        var teachers : ArrayList<Int> = ArrayList()
                        val datas = FAdapter.getData()

                        if(datas != null) {
                            for(homework in datas){
                                if(!teachers.contains(homework.teacher))
                                    teachers.add(homework.teacher)
                            }
                        }
                        HqHomeworkLauncher.ShowCreateQuestionActivity(this@HqStudentHomeworkListActivity, teachers)
                    }
                }
            }
        }
    }

    /**
     * Rows use `item_homework_detail`. AddAll and Clear change the backing `mData` directly and
     * send no change notice, so the caller must call notifyDataSetChanged afterwards, as
     * LoadNotExpiredHomeworks does.
     */
    inner class HqHomeworkAdapter  : BaseQuickAdapter<HqHomeWork, BaseViewHolder>
        (R.layout.item_homework_detail){

        fun AddAll(datas : List<HqHomeWork>)
        {
            this.mData.addAll(datas)
        }

        fun Clear()
        {
            this.mData.clear()
        }

        override fun convert(holder: BaseViewHolder, homeWork: HqHomeWork) {
            holder.setText(R.id.tv_name,homeWork.name)
            // The background colour comes from the homework name, so it shows behind the default
            // image or while a thumbnail loads.
            holder.setBackgroundColor(R.id.iv_thumb,HqHomeworkColorUtils.getRandomColor(homeWork.name))
            val thumb = homeWork.thumb
            // A null or empty thumbnail falls back to the bundled homework image; any other value
            // is handed to xUtils to load into the view.
            if(thumb == null || thumb.isEmpty()) {
                holder.setImageResource(R.id.iv_thumb, R.mipmap.homework)
            }
            else
            {
                x.image().bind(holder.getView(R.id.iv_thumb) as ImageView, homeWork.thumb, ImageOptions.DEFAULT)
            }

            val detailView = holder.getView<View>(R.id.tv_detail)
            // The tag records which homework this recycled row is bound to, for the identity check
            // in the late callback below.
            detailView.tag = homeWork
            if (TextUtils.isEmpty(homeWork.teacherName)) {
                holder.setText(R.id.tv_detail, "")
                // The teacher name can arrive after binding. The row text is filled in when it
                // does, if the row still shows this homework, posted with runOnUiThread so the
                // view is touched on the UI thread whichever thread fires the callback.
                homeWork.onTeacherNameReady = {
                    runOnUiThread(Runnable {
                        if (detailView.tag === homeWork) {
                            holder.setText(R.id.tv_detail,"${homeWork.teacherName}    ${homeWork.endDate}止")
                        }
                    })
                }
            } else {
                // For teacherName "T" and endDate "E" the text is "T    E止", four spaces between,
                // the same format the late callback writes.
                holder.setText(R.id.tv_detail,"${homeWork.teacherName}    ${homeWork.endDate}止")
            }

            // work status: -1 not started, 0 delivered, 1 marked
            when (homeWork.workStatus) {

                -1 -> {
                    // BaseViewHolder.setGone(id, true) makes the view VISIBLE and false makes it
                    // GONE; status -1 hides both the button and the panel.
                    holder.setGone(R.id.btn_status, false)
                    holder.setGone(R.id.pnl_status,false)
                }
                // Only status 0 shows the button, with the delivered label.
                0 -> {
                    holder.setGone(R.id.btn_status, true)
                    holder.setText(R.id.btn_status, R.string.work_status_delevered)
                    holder.setGone(R.id.pnl_status,false)
                }
                // Status 1 swaps the button for the status panel. Any other value leaves both
                // views as the recycled row last set them.
                1 -> {
                    holder.setGone(R.id.btn_status, false)
                    holder.setGone(R.id.pnl_status, true)
                }
            }
        }
    }

    /**
     * Hands the inherited server URL and API key to the provider, with initOk as the callback to
     * run once set up.
     */
    fun InitDataProvider(initOk: () -> Unit) {
        HqHomeworkDataProvider.Init(FServerUrl,
                FApiKey,
                initOk)

    }

    private fun InitControls()
    {
        FPnlAsk = findViewById(R.id.pnl_ask) as LinearLayout
        FPnlAsk.setOnClickListener(OnclickListener)
        // Stays disabled until a load returns at least one homework.
        FPnlAsk.setEnabled(false)
        FImgAsk = findViewById(R.id.iv_ask) as ImageView
        FRefreshLayout = findViewById(R.id.refreshlayout_homework) as SmartRefreshLayout
        // A pull starts a reload; the load's callback calls finishRefresh to end the spinner.
        FRefreshLayout.setOnRefreshListener(object : com.scwang.smartrefresh.layout.listener.OnRefreshListener {
            override fun onRefresh(refreshlayout: RefreshLayout) {
                LoadNotExpiredHomeworks()
            }
        })

        FRecycleView = findViewById(R.id.rv_homeworks) as RecyclerView
        FRecycleView.layoutManager = LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)

        val divider = DividerItemDecoration(this,DividerItemDecoration.VERTICAL)
        divider.setDrawable(resources.getDrawable(R.drawable.divider))
        FRecycleView.addItemDecoration(divider)

        // Shown by the adapter when it holds no rows; set to the empty state with the "list is
        // empty" text.
        val emptyView = HqLoadingEmptyView(this)
        emptyView.setEmptyContent(getString(R.string.listisempty))
        emptyView.setLoadingStatus(HqLoadingEmptyView.HqLoadingStatus.Empty)

        FAdapter = HqHomeworkAdapter()
        FAdapter.setEmptyView(emptyView)
        FAdapter.setOnItemClickListener(object :BaseQuickAdapter.OnItemClickListener{
            override fun onItemClick(adapter: BaseQuickAdapter<*, BaseViewHolder>, view: View, position: Int) {
                // isFastClick skips rapid repeat taps, so one tap chain does not launch the same
                // screen twice.
                if(!QhUIUtils.isFastClick()){
                    val homework = adapter.getItem(position) as HqHomeWork

                    when (homework.workStatus){
                        -1 ->{
                            // Not started: fetches the full homework and opens the writing screen
                            // for a result. A null result opens nothing and the error text is
                            // ignored.
                            HqHomeworkDataProvider.getInstance()!!.GetStudentHomeworkDetail(homework.id,object : (HqHomeWork?,String?) -> Unit{
                                override fun invoke(p1: HqHomeWork?, p2: String?) {
                                    p1?.let {
                                        HqHomeworkLauncher.ShowStudentHomeworkWriteActivity(this@HqStudentHomeworkListActivity,it,REQUEST_CODE_WRITEHOMEWORK)
                                    }
                                }
                            })
                        }
                        // Delivered: fetches the feedback, then the need-sign flag, then opens the
                        // viewer on the local mark file, downloading `workPath` first if that file
                        // is not yet stored.
                        0 ->{
                            HqHomeworkDataProvider.getInstance()!!.GetStudentHomeworkFeedback(homework.id,object : (HqHomeworkFeedBack?,String?) -> Unit {
                                override fun invoke(p1: HqHomeworkFeedBack?, p2: String?) {
                                    p1?.let {
                                        HqHomeworkDataProvider.getInstance()!!.GetHomeworkNeedSign(homework.id,object : (Boolean) ->Unit{
                                            override fun invoke(p2: Boolean) {
                                                // The file name is the feedback's string form plus
                                                // ".mark", inside the `student_submits` module
                                                // folder; an existing file skips the download.
                                                val markFile = File(HqHomeworkConvertor.Instance(this@HqStudentHomeworkListActivity).GetModuleStoragePath("student_submits"), "${it}.mark")

                                                if(markFile.exists()){
                                                    HqHomeworkLauncher.ShowHomeworkViewActivity(this@HqStudentHomeworkListActivity,null,markFile.absolutePath,p2)
                                                }
                                                else
                                                {
                                                    // Downloads into the mark file's path; a null file
                                                    // means nothing is opened.
                                                    HqHomeworkDataProvider.getInstance()!!.GetNoteFile(it.workPath,markFile.path,object :(File?) -> Unit{
                                                        override fun invoke(p1: File?) {
                                                            p1?.let{
                                                                HqHomeworkLauncher.ShowHomeworkViewActivity(this@HqStudentHomeworkListActivity,null,it.absolutePath,p2)
                                                            }
                                                        }
                                                    })
                                                }

                                            }
                                        })
                                    }
                                }
                            })
                        }
                        // Marked: the same chain as status 0, but cached in `student_feedbacks`
                        // and downloaded from `auditPath`.
                        1 -> {
                            HqHomeworkDataProvider.getInstance()!!.GetStudentHomeworkFeedback(homework.id,object : (HqHomeworkFeedBack?,String?) -> Unit {
                                override fun invoke(p1: HqHomeworkFeedBack?, p2: String?) {
                                    p1?.let {
                                        HqHomeworkDataProvider.getInstance()!!.GetHomeworkNeedSign(homework.id,object : (Boolean) ->Unit{
                                            override fun invoke(p2: Boolean) {
                                                // The need-sign flag `p2` from GetHomeworkNeedSign
                                                // is passed on to the viewer in both branches below.
                                                val markFile = File(HqHomeworkConvertor.Instance(this@HqStudentHomeworkListActivity).GetModuleStoragePath("student_feedbacks"), "${it}.mark")

                                                if(markFile.exists()){
                                                    HqHomeworkLauncher.ShowHomeworkViewActivity(this@HqStudentHomeworkListActivity,null,markFile.absolutePath,p2)
                                                }
                                                else
                                                {
                                                    HqHomeworkDataProvider.getInstance()!!.GetNoteFile(it.auditPath,markFile.path,object :(File?) -> Unit{
                                                        override fun invoke(p1: File?) {
                                                            p1?.let{
                                                                HqHomeworkLauncher.ShowHomeworkViewActivity(this@HqStudentHomeworkListActivity,null,it.absolutePath,p2)
                                                            }
                                                        }
                                                    })
                                                }

                                            }
                                        })
                                    }
                                }
                            })
                        }
                    }
                }
            }
        })

        FRecycleView.adapter = FAdapter
    }

    /**
     * Replaces the list with the provider's not-expired homework. A null list keeps the current
     * rows and ignores the error text.
     */
    private fun LoadNotExpiredHomeworks() {
        HqHomeworkDataProvider.getInstance()!!.GetStudentNotExpiredHomeworks(object: (List<HqHomeWork>?, String?) -> Unit {
            override fun invoke(p1: List<HqHomeWork>?, p2: String?) {
                // Runs for every result, including failures, so a pull-to-refresh always stops.
                FRefreshLayout.finishRefresh()

                p1?.let {

                    // Adapter changes are posted to the UI thread because the thread the callback
                    // runs on is not fixed here.
                    runOnUiThread(Runnable ({
                        FAdapter.Clear()
                        FAdapter.AddAll(it)
                        FAdapter.notifyDataSetChanged()
                    }))
                }

                runOnUiThread(Runnable {
                    // A null or empty result disables the ask panel and shows the `ask00` icon;
                    // any homework enables it with the `ask` icon.
                    if (p1 != null && p1.size != 0) {
                        FPnlAsk.setEnabled(true)
                        FImgAsk.setImageResource(R.mipmap.ask)
                    } else {
                        FPnlAsk.setEnabled(false)
                        FImgAsk.setImageResource(R.mipmap.ask00)
                    }
                })
            }
        })
    }

    override protected fun SetContentView() {
        // The layout must be set before InitControls, since its findViewById lookups need these
        // views.
        setContentView(R.layout.activity_homework_student)
        SetupActionbar(R.id.toolbar)
        InitControls()

    }

    override protected fun SetupActivity() {
        super.SetupActivity()
        InitMaterialStatusBar(ContextCompat.getColor(this, R.color.colorPrimaryRed))
        // The first load waits for provider init, because loading calls `getInstance()!!`.
        InitDataProvider{
            LoadNotExpiredHomeworks()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a RESULT_OK from the writing screen reloads the list; super is still called for
        // every result.
        if(resultCode == Activity.RESULT_OK){
            when(requestCode){
                REQUEST_CODE_WRITEHOMEWORK ->{
                    LoadNotExpiredHomeworks()
                }
                else ->{}
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }



    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        if (menu != null) {
            // Item id 1 is the id onOptionsItemSelected matches to open the history screen.
            val item = menu.add(0, 1, 0, R.string.homework_history)
            item.setIcon(R.mipmap.schedule_card)
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        }
        return super.onCreateOptionsMenu(menu)
    }



    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null) {
            when (item.getItemId()) {
                1 -> {
                    // Opens the history screen, which lists homework outside this list's
                    // not-expired set.
                    HqHomeworkLauncher.ShowStudentHistoryHomeworkActivity(this)
                }
                else -> {

                }
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
