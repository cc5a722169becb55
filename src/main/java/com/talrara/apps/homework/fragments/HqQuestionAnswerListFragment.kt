/*
 * Shows a month calendar above a pull-to-refresh list of the questions for the selected day.
 * InitControls wires the views, sets FMonth to the current month and calls RefreshMonthView. That
 * call stores the month's entries in FMonthData, marks their days on the calendar, and reloads the
 * selected day's list when that day falls in FMonth. Tapping an unanswered question opens the
 * answer screen for a result, and a RESULT_OK return marks that question answered in the adapter
 * by its ID. Data-provider callbacks make their list and calendar changes through runOnUiThread.
 */
package com.talrara.apps.homework.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Toast

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talrara.apps.homework.R
import com.talrara.apps.homework.classes.HqHomeworkDataProvider
import com.talrara.apps.homework.classes.HqMonthData
import com.talrara.apps.homework.classes.HqQuestion
import com.talrara.apps.homework.controls.HqCalendarView
import com.talrara.apps.homework.controls.HqHandMoveLayout
import com.talrara.apps.homework.utils.HqHomeworkColorUtils
import com.talrara.apps.homework.utils.HqHomeworkLauncher
import com.talrara.hqcommon.HqBaseFragmentV4
import com.talrara.hqcommon.controls.HqLoadingEmptyView
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.melnoto.drawingutils.QhUIUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout

import java.text.SimpleDateFormat
import java.util.Calendar

class HqQuestionAnswerListFragment : HqBaseFragmentV4() {

    /**
     * onActivityResult checks this code to tell returns from the answer screen apart from other
     * results.
     */
    private val REQUEST_CODE_ANSWER = 101

    private var FCalendarView : HqCalendarView? = null
    private var FRefreshlayout : SmartRefreshLayout? = null
    /**
     * Month in yyyyMM form. It is the query key for GetQuestionsByMonth and the prefix tested
     * against the selected day's month.
     */
    private var FMonth = ""
    /**
     * Replaced as a whole on each successful month load. Every entry's date must parse as
     * yyyy-MM-dd, or getDataCalendarDays throws.
     */
    private var FMonthData: ArrayList<HqMonthData> = ArrayList()
    private var FHandMove: HqHandMoveLayout? = null

    init {
        setTitle("难题");
    }

    override fun InitControls(view:View) {
        FHandMove = view.findViewById(R.id.pnl_handmove) as HqHandMoveLayout
        FRefreshlayout = view.findViewById(R.id.refreshlayout) as SmartRefreshLayout
        // Pulling reloads the whole month, which also reloads the selected day and stops the
        // spinner in RefreshMonthView.
        FRefreshlayout!!.setOnRefreshListener(object : com.scwang.smartrefresh.layout.listener.OnRefreshListener {
            override fun onRefresh(refreshlayout: RefreshLayout) {
                RefreshMonthView()
            }
        })
        FListView = view.findViewById(R.id.rcyv_question) as RecyclerView
        FListView!!.setLayoutManager(LinearLayoutManager(getContext()))
        val dividerItemDecoration =
            DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.divider))
        FListView!!.addItemDecoration(dividerItemDecoration)
        FAdapter = QuestionAdapter()
        // activity!! needs the fragment to be attached here. The view stays in the Empty state and
        // shows whenever the adapter holds no items.
        val emptyView = HqLoadingEmptyView(activity!!)
        emptyView.setLoadingStatus(HqLoadingEmptyView.HqLoadingStatus.Empty)
        FAdapter!!.setEmptyView(emptyView)
        FListView!!.setAdapter(FAdapter)
        FAdapter!!.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position:Int) {
                // Taps that QhUIUtils reports as too fast are dropped, so one question is not
                // opened twice.
                if (QhUIUtils.isFastClick()) {
                    return
                }
                val lin = adapter.getItem(position) as HqQuestion
                OnItemClicked(lin)
            }
        })

        FCalendarView = view.findViewById(R.id.calendar_view) as HqCalendarView
        // The new month is stored before the reload, so both the query and the startsWith check in
        // RefreshMonthView use it.
        FCalendarView!!.OnMonthChanged = {
            month:String ->
                FMonth = month;
                RefreshMonthView();
        }

        FCalendarView!!.OnSelectDayChanged = {
            day:CalendarDay ->
                OnSelectDayChanged(day);
        }

        // First load uses today's month, formatted the same way as the calendar's month callback.
        val sdf = SimpleDateFormat("yyyyMM")
        val calendar = Calendar.getInstance()
        FMonth = sdf.format(calendar.time)
        RefreshMonthView();

    }

    // Status 0: not answered yet, status 1: answered
    private fun OnItemClicked(homework : HqQuestion) {
        // The request code lets onActivityResult mark this question answered when the screen
        // returns RESULT_OK.
        if(homework.status==0) {
            HqHomeworkLauncher.ShowAnswerQuestionActivity(this, homework, REQUEST_CODE_ANSWER);
        }
        else if(homework.status==1) {
            // The question is fetched first, and the teacher view opens only when the error is
            // null or empty and a result exists. The activity receives the list item; on failure
            // nothing happens and no message is shown.
            HqHomeworkDataProvider.getInstance()!!
                .GetQuestionById(homework.ID) { result: HqQuestion?, error: String? ->
                    if ((error == null || error?.length==0) && result != null) {
                        HqHomeworkLauncher.ShowTeacherQuestionViewActivity(this@HqQuestionAnswerListFragment, homework);
                    }
                }
        }
    }

    /**
     * Decorators are rebuilt from FMonthData before the day's questions load.
     */
    private fun OnSelectDayChanged(day:CalendarDay) {
        val days = getDataCalendarDays();
        FCalendarView!!.RefreshDecorator(days);
        RefreshDayView(day);
    }

    private fun RefreshDayView(day:CalendarDay){
        val sf = SimpleDateFormat("yyyy-MM-dd");
        val date = sf.format(day.getDate());
        // A null or empty error counts as success. The list is cleared before refilling, so a null
        // result leaves it empty and the empty view shows.
        HqHomeworkDataProvider.getInstance()!!.GetQuestionsByDay(date) { result: ArrayList<HqQuestion>?, error: String? ->
            if (error == null || error?.length==0) {
                activity?.runOnUiThread {
                    FAdapter!!.Clear()
                    if (result != null) FAdapter!!.AddAll(result)
                    FAdapter!!.notifyDataSetChanged()
                }
            } else {
                Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Each month entry becomes one CalendarDay, in FMonthData order, for the calendar decorators.
     */
    private fun getDataCalendarDays():ArrayList<CalendarDay>{
        val list = ArrayList<CalendarDay>()
        val sf = SimpleDateFormat("yyyy-MM-dd");
        for(mdata in FMonthData){
            val calendarDay = CalendarDay.from(sf.parse(mdata.date))
            list.add(calendarDay)
        }
        return list;
    }

    fun RefreshMonthView() {
        // Only a null result takes the failure path, whatever the error text. A non-null result is
        // used even when an error is also given.
        HqHomeworkDataProvider.getInstance()!!.GetQuestionsByMonth(FMonth) { result: ArrayList<HqMonthData>?, error: String? ->
            if (result != null) {
                FMonthData = result;
                activity?.runOnUiThread {
                    FCalendarView!!.RefreshDecorator(getDataCalendarDays())
                    val sdf = SimpleDateFormat("yyyyMM")
                    // The selected day is formatted as yyyyMM. Both strings are six characters, so
                    // startsWith acts as equality with FMonth.
                    val month = sdf.format(FCalendarView!!.GetLastSelectedDay().getDate());
                    // Reload the selected day only when it belongs to the loaded month
                    if(month.startsWith(FMonth)) {
                        RefreshDayView(FCalendarView!!.GetLastSelectedDay())
                    }
                    // Runs on every successful load, including the first one from InitControls,
                    // where no refresh is under way.
                    FRefreshlayout!!.finishRefresh();
                }
            } else {
                // The refresh is ended on the UI thread, then the error text is shown as a toast.
                activity?.runOnUiThread { FRefreshlayout?.finishRefresh() }
                Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun getViewResourceId(): Int {
        return R.layout.fragment_question_answer
    }

    override fun OnPermissionGranted(p:String ) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment instance, and with it FMonth, FMonthData and the adapter, is kept across
        // configuration changes.
        setRetainInstance(true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_ANSWER) {
            if (data != null) {
                // Defaults to 0 when the extra is missing. UpdateStatus then changes nothing
                // unless some question has ID 0.
                val questionId = data.getIntExtra("questionId", 0)
                activity!!.runOnUiThread {
                    FAdapter!!.UpdateStatus(questionId)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    private var FAdapter: QuestionAdapter? = null

    override fun OnActivated() {
        super.OnActivated()
        // The null checks cover activation before InitControls has assigned the views.
        if(FHandMove!=null) FHandMove?.init()
        if(FCalendarView != null) FCalendarView?.RefreshSeleted()
    }

    override fun OnBackKeyPressed(): Boolean {
        return false
    }

    private var FListView: RecyclerView? = null
    inner class QuestionAdapter() :
        BaseQuickAdapter<HqQuestion, BaseViewHolder>(R.layout.item_question_check) {

        protected override fun convert(helper: BaseViewHolder, item: HqQuestion) {
            helper.setBackgroundColor(
                R.id.iv_thumb,
                HqHomeworkColorUtils.getRandomColor(item.content)
            )
            helper.setText(R.id.tv_content, item.content)
            // The cover marks answered questions, those with status 1.
            helper.setVisible(R.id.iv_cover, item.status == 1);
            // With no student name yet, each bind registers a callback that redraws the whole list
            // once the student changes.
            if(item.userName.isNullOrEmpty()) {
                helper.setText(R.id.tv_student, "")
                item.setOnStudentChanged {
                    activity?.runOnUiThread {
                        notifyDataSetChanged()
                    }
                }
            }
            else {
                helper.setText(R.id.tv_student, item.userName)
            }
        }

        fun AddAll(listwork : ArrayList<HqQuestion>){
            // AddAll and Clear do not notify the adapter. RefreshDayView calls
            // notifyDataSetChanged after using them.
            data.addAll(listwork)
        }

        fun Clear(){
            data.clear()
        }

        fun UpdateStatus(questionId:Int){
            // Only the first question with a matching ID is updated. Its status becomes 1 and the
            // list redraws to show the cover.
            val tag = data.find { question: HqQuestion -> question.ID == questionId };
            if(tag!=null) {
                tag.status = 1;
                notifyDataSetChanged();
            }
        }

    }
}
