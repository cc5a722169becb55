/*
 * Shows a student's homework and submitted questions for a day picked on a calendar, and opens the
 * matching write or view screen when an item is tapped. SetContentView sets the layout, wires the
 * controls through InitControls, then loads today's month markers and today's two lists. Month
 * changes rebuild the marked days in FDataDays. Day selection, pull-to-refresh and an OK result
 * from the write screen reload the lists for the selected day. All data arrives through
 * HqHomeworkDataProvider callbacks, and list and panel updates are posted with runOnUiThread.
 */
package com.talrara.apps.homework

import android.app.Activity
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout

import com.talrara.apps.homework.adapters.HqHomeworkAdapter
import com.talrara.apps.homework.adapters.HqQuestionAdapter
import com.talrara.apps.homework.classes.HqHomeWork
import com.talrara.apps.homework.classes.HqHomeworkDataProvider
import com.talrara.apps.homework.classes.HqHomeworkFeedBack
import com.talrara.apps.homework.classes.HqQuestion
import com.talrara.apps.homework.controls.HqCalendarView
import com.talrara.apps.homework.utils.HqHomeworkConvertor
import com.talrara.apps.homework.utils.HqHomeworkLauncher
import com.talrara.hqcommon.HqBackableActivity
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.melnoto.drawingutils.QhUIUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class HqStudentHomeworkHistoryActivity : HqBackableActivity() {
    private var FCalender: HqCalendarView? = null
    /**
     * Days of the shown month that have homework; LoadHomeworkDatesOfMonth rebuilds it and the
     * calendar decorator draws from it.
     */
    private var FDataDays = ArrayList<CalendarDay>()
    private var FRefreshLayout: SmartRefreshLayout? = null

    var FPnlHomeworks: LinearLayout? = null
    private var FHomeworkRecycleView: RecyclerView? = null
    var FHomeworkAdapter: HqHomeworkAdapter? = null

    var FPnlQuestions: LinearLayout? = null
    private var FQuestionRecycleView: RecyclerView? = null
    var FQuestionAdapter: HqQuestionAdapter? = null

    /**
     * Passed when the write screen is launched; onActivityResult matches it to decide whether to
     * reload the homework list.
     */
    val REQUEST_CODE_WRITEHOMEWORK = 1000

    private fun InitControls() {
        FCalender = findViewById(R.id.calendar) as HqCalendarView
        // The month string from the calendar is handed on unchanged as the query key for the day
        // markers.
        FCalender!!.OnMonthChanged = { month: String -> LoadHomeworkDatesOfMonth(month) }
        FCalender!!.OnSelectDayChanged = { date: CalendarDay ->
            LoadMyHomeworks(date)
            LoadMySubmittedQuestions(date)

            FCalender!!.RefreshDecorator(FDataDays)
        }

        FRefreshLayout = findViewById(R.id.refreshlayout_homework) as SmartRefreshLayout
        FRefreshLayout!!.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout?) {
                // The refresh indicator is closed at once, before the reloads start, so it does
                // not wait for either callback.
                FRefreshLayout!!.finishRefresh()

                // Both lists are reloaded for the day the calendar last had selected.
                val date = FCalender!!.GetLastSelectedDay()

                LoadMyHomeworks(date)
                LoadMySubmittedQuestions(date)
            }
        })

        FPnlHomeworks = findViewById(R.id.pnl_works) as LinearLayout
        FHomeworkRecycleView = findViewById(R.id.lv_homeworks) as RecyclerView
        // Homework items are laid out in a four-column grid; the question list uses the same
        // layout.
        FHomeworkRecycleView!!.setLayoutManager(GridLayoutManager(this, 4))

        FHomeworkAdapter = HqHomeworkAdapter();
        FHomeworkAdapter!!.setOnItemClickListener { adapter, view, position ->
            if (!QhUIUtils.isFastClick()) {
                val homework = adapter.getItem(position) as HqHomeWork

                // WorkStatus picks the action: -1 fetches the full homework and opens the write
                // screen for a result, 0 shows the student's submission and 1 shows the audited
                // feedback. Any other value does nothing.
                if (homework.WorkStatus == -1) {
                    HqHomeworkDataProvider.Instance!!.GetStudentHomeworkDetail(homework.ID, {
                            hw: HqHomeWork?, err: String? ->
                        if (hw!=null)
                            HqHomeworkLauncher.ShowStudentHomeworkWriteActivity(this@HqStudentHomeworkHistoryActivity, hw, REQUEST_CODE_WRITEHOMEWORK);
                    })
                }
                else if (homework.WorkStatus == 0) {
                    HqHomeworkDataProvider.Instance!!.GetStudentHomeworkFeedback(homework.ID, {
                        feedback: HqHomeworkFeedBack?, err: String? ->

                        if (feedback!=null) {
                            HqHomeworkDataProvider.Instance!!.GetHomeworkNeedSign(homework.ID, {
                                needSign: Boolean ->
                                val modulePath = HqHomeworkConvertor.Instance(this@HqStudentHomeworkHistoryActivity).GetModuleStoragePath("student_submits");
                                // The cache name is the feedback's string form plus ".mark" in the
                                // "student_submits" folder. The same path is the download target
                                // below, so a later tap finds the file and skips the download.
                                val feekbackFile = File(modulePath, "${feedback}.mark")

                                if (feekbackFile.exists()) {
                                    // The viewer is opened by file path with no homework object,
                                    // and the needSign value from the provider is passed through.
                                    HqHomeworkLauncher.ShowHomeworkViewActivity(this@HqStudentHomeworkHistoryActivity, null, feekbackFile.absolutePath, needSign)
                                } else {
                                    HqHomeworkDataProvider.Instance!!.GetNoteFile(feedback.WorkPath, feekbackFile.path, {
                                        file: File? ->
                                        if (file!=null) {
                                            HqHomeworkLauncher.ShowHomeworkViewActivity(this@HqStudentHomeworkHistoryActivity, null, file.absolutePath, needSign)
                                        }
                                    })
                                }
                            })
                        }
                    })
                }
                else if (homework.WorkStatus == 1) {
                    HqHomeworkDataProvider.Instance!!.GetStudentHomeworkFeedback(homework.ID, {
                        feedback: HqHomeworkFeedBack?, err: String? ->

                        if (feedback!=null) {
                            // Same flow as status 0, but the file is cached under
                            // "student_feedbacks" and downloaded from AuditPath instead of
                            // WorkPath.
                            HqHomeworkDataProvider.Instance!!.GetHomeworkNeedSign(homework.ID, {
                                needSign: Boolean ->
                                val modulePath = HqHomeworkConvertor.Instance(this@HqStudentHomeworkHistoryActivity).GetModuleStoragePath("student_feedbacks");
                                val feekbackFile = File(modulePath, "${feedback}.mark")

                                if(feekbackFile.exists()){
                                    HqHomeworkLauncher.ShowHomeworkViewActivity(this@HqStudentHomeworkHistoryActivity, null, feekbackFile.absolutePath, needSign)
                                } else {
                                    HqHomeworkDataProvider.Instance!!.GetNoteFile(feedback.AuditPath, feekbackFile.path, {
                                        file: File? ->
                                        if (file!=null) {
                                            HqHomeworkLauncher.ShowHomeworkViewActivity(this@HqStudentHomeworkHistoryActivity, null, file.absolutePath, needSign)
                                        }
                                    })
                                }
                            })
                        }
                    })
                }
            }
        }

        FHomeworkRecycleView!!.setAdapter(FHomeworkAdapter)

        //--------setup questions--------------------------------
        FPnlQuestions = findViewById(R.id.pnl_questions) as LinearLayout
        FQuestionRecycleView = findViewById(R.id.lv_questions) as RecyclerView
        FQuestionRecycleView!!.setLayoutManager(GridLayoutManager(this, 4))

        FQuestionAdapter = HqQuestionAdapter();
        FQuestionAdapter!!.setOnItemClickListener { adapter, view, position ->
            val question = adapter.getItem(position) as HqQuestion
            // The question is fetched again by ID, so its Status comes from the provider rather
            // than from the list item. A null result opens nothing.
            HqHomeworkDataProvider.Instance!!.GetQuestionById(question.ID, {
                q: HqQuestion?, e: String? ->
                if (q!=null) {
                    // Status 0 opens the viewer with the question object. Status 1 opens the
                    // answer file only when AnswerPath is non-empty. Other statuses do nothing.
                    if (q.Status == 0) {
                        HqHomeworkLauncher.ShowQuestionViewActivity(this@HqStudentHomeworkHistoryActivity, q)
                    }
                    else if (q.Status == 1) {
                        if (!TextUtils.isEmpty(q.AnswerPath)) {
                            val itemPath = HqHomeworkConvertor.Instance(this@HqStudentHomeworkHistoryActivity).GetModuleStoragePath("student_question_download")
                            // The answer is cached per question ID: ID 42 gives question_42.cw in
                            // the "student_question_download" folder. It is downloaded only when
                            // that file is missing.
                            val filePath = File(itemPath, "question_${q.ID}.cw")
                            if (filePath.exists()) {
                                HqHomeworkLauncher.ShowQuestionViewActivity(this@HqStudentHomeworkHistoryActivity, null, filePath.absolutePath)
                            } else {
                                HqHomeworkDataProvider.Instance!!.GetNoteFile(q.AnswerPath, filePath.absolutePath, {
                                    file: File? ->
                                    if (file!=null) {
                                        HqHomeworkLauncher.ShowQuestionViewActivity(this@HqStudentHomeworkHistoryActivity, null, file.absolutePath)
                                    }
                                })
                            }
                        }
                    }
                }
            })
        }

        FQuestionRecycleView!!.setAdapter(FQuestionAdapter)
    }

    private fun LoadHomeworkDatesOfMonth(month: String) {
        // FDataDays is cleared only when a non-null list arrives, so a failed request keeps the
        // previous markers.
        HqHomeworkDataProvider.Instance!!.GetStudentHomeworkDatesOfMonth(month, {
                str: List<Map<String, String>>?, err: String? ->

            if (str != null) {
                FDataDays.clear()

                for (map in str) {
                    val dateStr = map.get("Date")
                    // Each entry's "Date" value is parsed with date and time. CalendarDay.from
                    // keeps only the day, so two entries on the same day add the same day twice.
                    val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateStr)
                    FDataDays.add(CalendarDay.from(date))
                }

                FCalender!!.RefreshDecorator(FDataDays)
            }
        })
    }

    private fun LoadMyHomeworks(day: CalendarDay) {
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        // The selected day is sent as a yyyy-MM-dd string; LoadMySubmittedQuestions uses the same
        // key format.
        val dateStr = sdf.format(day.date)

        HqHomeworkDataProvider.Instance!!.GetStudentHomeworksByDate(dateStr, {
                homeworks: List<HqHomeWork>?, err: String? ->
            runOnUiThread() {
                // The panel is hidden for a null or empty result. On a null result the adapter
                // keeps its old items, but they stay hidden.
                FPnlHomeworks!!.visibility = if (homeworks != null && homeworks.size != 0)
                    View.VISIBLE
                else
                    View.GONE
            }

            if (homeworks!=null) {
                runOnUiThread() {
                    // The adapter's contents are replaced in full rather than appended, and
                    // notifyDataSetChanged redraws the grid.
                    FHomeworkAdapter!!.Clear()
                    FHomeworkAdapter!!.AddAll(homeworks as ArrayList<HqHomeWork>)
                    FHomeworkAdapter!!.notifyDataSetChanged()
                }
            }
        })
    }

    private fun LoadMySubmittedQuestions(day: CalendarDay) {
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        val dateStr = sdf.format(day.date)

        HqHomeworkDataProvider.Instance!!.GetStudentQuestionsByDate(dateStr, {
            questions: List<HqQuestion>?, err: String? ->
            runOnUiThread() {
                // Same visibility rule as the homework panel: a null or empty list hides the
                // questions panel.
                FPnlQuestions!!.visibility = if (questions != null && questions.size != 0)
                    View.VISIBLE
                else
                    View.GONE
            }

            if (questions!=null) {
                runOnUiThread() {
                    FQuestionAdapter!!.Clear()
                    FQuestionAdapter!!.AddAll(questions)
                    FQuestionAdapter!!.notifyDataSetChanged()
                }
            }
        })
    }

    override fun SetContentView() {
        // The layout must be set before InitControls looks up its views, and InitControls must run
        // before the loads, because their callbacks use the calendar, panels and adapters.
        setContentView(R.layout.activity_homework_history_student)
        SetupActionbar(R.id.toolbar)

        fHandler.post { setSwipeEdgePercent(0.1f) }

        InitControls()

        // The first month key is today's month in yyyyMM form, for example "202001" for the first
        // month of a year.
        val sdf = SimpleDateFormat("yyyyMM")
        val month = sdf.format(CalendarDay.today().date)
        LoadHomeworkDatesOfMonth(month)

        // Both lists start on today's date, each with its own CalendarDay instance.
        var date = CalendarDay.from(Date())
        LoadMyHomeworks(date)

        date = CalendarDay.from(Date())
        LoadMySubmittedQuestions(date)
    }

    override fun SetupActivity() {
        super.SetupActivity()

        // The status bar is tinted with the app's primary red after the base setup.
        InitMaterialStatusBar(ContextCompat.getColor(this, R.color.colorPrimaryRed));
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only an OK result from the write screen reloads the list, and only the homework list.
        // The selected day is null-checked first, and super runs in every case.
        if (resultCode == Activity.RESULT_OK) {
            if(requestCode == REQUEST_CODE_WRITEHOMEWORK) {
                val date = FCalender!!.GetLastSelectedDay();
                if (date!=null)
                    LoadMyHomeworks(date!!)
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }
}
