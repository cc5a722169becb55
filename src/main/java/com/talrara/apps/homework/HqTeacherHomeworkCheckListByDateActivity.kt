/*
 * Shows the homework a teacher has to check, grouped by day, with a calendar above a three-column
 * grid. RefreshMonthView fetches the works from HqHomeworkDataProvider, and SetMonthData buckets
 * them by addTime into FMonthData. Then, on the UI thread, the calendar marks the days that have
 * entries and the grid lists the selected day's works. FMonthData is shared state read by
 * getDataCalendarDays and RefreshDayView, so SetMonthData has to fill it first. A month change, a
 * pull-to-refresh or a RESULT_OK return from the details screen all lead back to RefreshMonthView.
 */
package com.talrara.apps.homework

import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.Toast

import com.talrara.apps.homework.adapters.HqHomeworkAdapter
import com.talrara.apps.homework.classes.HqHomeWork
import com.talrara.apps.homework.classes.HqHomeworkDataProvider
import com.talrara.apps.homework.controls.HqCalendarView
import com.talrara.apps.homework.utils.HqHomeworkLauncher
import com.talrara.hqcommon.HqBaseActivity
import com.talrara.hqcommon.controls.HqLoadingEmptyView
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.melnoto.drawingutils.QhUIUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.TreeMap

class HqTeacherHomeworkCheckListByDateActivity : HqBaseActivity() {
    var FRefreshlayout: SmartRefreshLayout? = null
    private val REQUEST_CODE_VIEW = 0x65
    private var FAdapter: HqHomeworkAdapter? = null
    var FCalendarView: HqCalendarView? = null
    private var FGridView: RecyclerView? = null
    var FMonth = ""
    /**
     * Keys are addTime strings, and TreeMap keeps them sorted. RefreshDayView looks them up as
     * yyyy-MM-dd and getDataCalendarDays parses them with that pattern, so a key not starting in
     * that form never matches a day and makes parse throw.
     */
    private val FMonthData = TreeMap<String, ArrayList<HqHomeWork>?>()

    /**
     * Formats the day as yyyy-MM-dd, e.g. 2024-03-07, and shows that bucket; a day with no entry
     * leaves the adapter cleared, so its empty view shows.
     */
    private fun RefreshDayView(day: CalendarDay) {
        val strDay = SimpleDateFormat("yyyy-MM-dd").format(day.getDate())
        val data = FMonthData.get(strDay)
        val adapter = FAdapter!!
        adapter.Clear()
        if (data != null) adapter.AddAll(data)
        adapter.notifyDataSetChanged()
    }

    /**
     * Builds one CalendarDay per FMonthData key, in sorted key order, for the calendar's day
     * markers.
     */
    private fun getDataCalendarDays(): ArrayList<CalendarDay> {
        val data = ArrayList<CalendarDay>()
        for (key in FMonthData.keys) {
            val e = SimpleDateFormat("yyyy-MM-dd").parse(key)
            data.add(CalendarDay.from(e))
        }
        return data
    }

    fun InitControls() {
        FRefreshlayout = findViewById(R.id.refreshlayout) as SmartRefreshLayout
        FRefreshlayout!!.setOnRefreshListener { RefreshMonthView() }
        FGridView = findViewById(R.id.rcyv_homework) as RecyclerView
        val layoutmanager = GridLayoutManager(this, 3)
        FGridView!!.layoutManager = layoutmanager
        this.FAdapter = HqHomeworkAdapter()
        val adapter = this.FAdapter!!
        val empty_view = HqLoadingEmptyView(this)
        empty_view.setLoadingStatus(HqLoadingEmptyView.HqLoadingStatus.Empty)
        adapter.setEmptyView(empty_view)

        FGridView!!.setAdapter(adapter)
        // Taps that QhUIUtils.isFastClick flags are ignored; otherwise the details screen opens
        // under REQUEST_CODE_VIEW so onActivityResult can reload the month.
        adapter.setOnItemClickListener { adapter, view, position ->
            if (!QhUIUtils.isFastClick()) {
                val data = adapter.getItem(position) as HqHomeWork
                HqHomeworkLauncher.ShowHomeworkDetailsActivity(
                        this@HqTeacherHomeworkCheckListByDateActivity, data, REQUEST_CODE_VIEW)
            }
        }
        FCalendarView = findViewById(R.id.calendar_view) as HqCalendarView
        FCalendarView!!.OnMonthChanged = { month ->
            this@HqTeacherHomeworkCheckListByDateActivity.FMonth = month
            this@HqTeacherHomeworkCheckListByDateActivity.RefreshMonthView()
        }
        // Picking a day redraws the markers from the current FMonthData and shows that day's list
        // without fetching again.
        FCalendarView!!.OnSelectDayChanged = { date ->
            FCalendarView!!.RefreshDecorator(this@HqTeacherHomeworkCheckListByDateActivity.getDataCalendarDays())
            RefreshDayView(date)
        }
        var sdf = SimpleDateFormat("yyyyMM")
        val curcaldner = Calendar.getInstance()
        // RefreshMonthView compares FMonth with a yyyyMM string, so values set here and by
        // OnMonthChanged need that form.
        FMonth = sdf.format(curcaldner.time)
        RefreshMonthView()
    }

    fun RefreshMonthView() {
        HqHomeworkDataProvider.getInstance()!!.GetMyAuditWorks { m_data, error ->
            if (error != null && !error.isEmpty()) {
                runOnUiThread {
                    Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
                }
            } else {
                // Replaces FMonthData before the UI work is posted; a null list leaves it empty,
                // so no days are marked.
                SetMonthData(m_data)
                runOnUiThread {
                    FCalendarView!!.RefreshDecorator(getDataCalendarDays())
                    // With FMonth 202403 and a selected day of 2024-02-28, the format gives
                    // 202402, so the day list keeps its old contents.
                    val sdf = SimpleDateFormat("yyyyMM")
                    // Only refresh the day list when the selected day lies in the loaded month
                    if (sdf.format(FCalendarView!!.GetLastSelectedDay().getDate()) == FMonth) {
                        RefreshDayView(FCalendarView!!.GetLastSelectedDay())
                    }
                }
            }
            // Runs on both the error and success paths, so the pull-to-refresh indicator stops
            // either way.
            FRefreshlayout!!.finishRefresh()
        }
    }

    override fun SetContentView() {
        setContentView(R.layout.activity_homework_checklist)
    }

    /**
     * Items with the same addTime, e.g. two with 2024-03-07, share one list in m_data order;
     * earlier buckets are always dropped first.
     */
    fun SetMonthData(m_data: ArrayList<HqHomeWork>?) {
        FMonthData.clear()
        if (m_data != null) {
            for (item in m_data) {
                var date_data = FMonthData.get(item.addTime)
                if (date_data == null) {
                    date_data = ArrayList<HqHomeWork>()
                    FMonthData.put(item.addTime, date_data)
                }
                date_data.add(item)
            }
        }
    }

    /**
     * InitControls comes last so the status bar and toolbar are set up before the first month load
     * starts.
     */
    override fun SetupActivity() {
        super.SetupActivity()
        InitMaterialStatusBar(ContextCompat.getColor(this, R.color.colorPrimaryRed))
        SetupActionbar(R.id.toolbar)
        InitControls()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reloads only when the details screen opened from a grid tap returns RESULT_OK.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_VIEW) {
            RefreshMonthView()
        }
    }

    override fun onResume() {
        super.onResume()
    }
}
