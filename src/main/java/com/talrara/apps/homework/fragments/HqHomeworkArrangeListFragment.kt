/*
 * Shows the month's homework as marked days on a calendar, with a three-column grid listing the
 * items for the selected day. InitControls wires the controls, sets FMonth to the current month
 * and makes the first load. RefreshMonthView fetches a map of day keys to homework lists into
 * FMonthData, then redraws the calendar marks and the selected day's grid. Day selection, month
 * changes, pull-to-refresh and OK results from the create and view screens all rebuild the view
 * from that shared map, so FMonth must be set before each load.
 */
package com.talrara.apps.homework.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Toast

import com.talrara.apps.homework.HqTeacherHomeworkCreateActivity
import com.talrara.apps.homework.R
import com.talrara.apps.homework.adapters.HqHomeworkAdapter
import com.talrara.apps.homework.classes.HqHomeWork
import com.talrara.apps.homework.classes.HqHomeworkDataProvider
import com.talrara.apps.homework.controls.HqCalendarView
import com.talrara.apps.homework.utils.HqHomeworkLauncher
import com.talrara.hqcommon.HqBaseFragmentV4
import com.talrara.hqcommon.controls.HqLoadingEmptyView
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.melnoto.drawingutils.QhUIUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TreeMap

class HqHomeworkArrangeListFragment : HqBaseFragmentV4() {
    init {
        this.setTitle("布置")
    }

    override fun getViewResourceId(): Int {
        return R.layout.fragment_homework_arrange
    }

    override fun OnPermissionGranted(permission: String) {
    }

    /**
     * Both request codes lead to the same month reload in onActivityResult, and only when the
     * result is RESULT_OK.
     */
    private val REQUEST_CODE_ADDNEW = 100
    private val REQUEST_CODE_VIEW = 101

    lateinit internal var FRefreshlayout: SmartRefreshLayout
    private lateinit var FGridView: RecyclerView

    lateinit internal var FCalendarView: HqCalendarView


    /**
     * Day keys have eight digits: year, month, day. So the first six characters of a key match an
     * FMonth value in yyyyMM form, which the month check in RefreshMonthView relies on.
     */
    internal val FDefaultDateFormat = SimpleDateFormat("yyyyMMdd")

    /**
     * Holds the yyyyMM month that RefreshMonthView requests; it is set from the current time or
     * from the calendar's month-change callback.
     */
    internal var FMonth = ""
    /**
     * Each successful load replaces this map entirely; a month with no entries leaves every day
     * unmarked.
     */
    internal var FMonthData = TreeMap<String, ArrayList<HqHomeWork>>()
    private lateinit var FAdapter: HqHomeworkAdapter;

    override fun InitControls(view: View) {
        view.findViewById<View>(R.id.fab).setOnClickListener {
            val intent = Intent(this.context, HqTeacherHomeworkCreateActivity::class.java)
            startActivityForResult(intent, REQUEST_CODE_ADDNEW)
        }

        FRefreshlayout = view.findViewById<View>(R.id.refreshlayout) as SmartRefreshLayout
        FRefreshlayout.setOnRefreshListener(OnRefreshListener { this.RefreshMonthView() })

        FGridView = view.findViewById<View>(R.id.rcyv_homework) as RecyclerView
        FGridView.layoutManager = GridLayoutManager(this.context, 3);
        FAdapter = HqHomeworkAdapter()
        FAdapter.setEmptyView(HqLoadingEmptyView(this.activity).apply {
            setLoadingStatus(HqLoadingEmptyView.HqLoadingStatus.Empty)
        })
        FGridView.adapter = FAdapter;
        // Taps that isFastClick reports as too rapid are ignored, so repeated taps do not open the
        // info screen more than once.
        FAdapter.setOnItemClickListener { adapter, view, position ->
            if (!QhUIUtils.isFastClick()) {
                val homework = adapter.getItem(position) as HqHomeWork
                HqHomeworkLauncher.ShowHomeworkInfoActivity(this, homework, REQUEST_CODE_VIEW)
            }
        }

        FCalendarView = view.findViewById<View>(R.id.calendar_view) as HqCalendarView
        // FMonth is assigned before the reload because RefreshMonthView reads it to choose which
        // month to fetch.
        FCalendarView.OnMonthChanged = {
            FMonth = it
            RefreshMonthView()
        }
        FCalendarView.OnSelectDayChanged = { day -> OnSelectDayChanged(day) }

        FMonth = SimpleDateFormat("yyyyMM").format(Calendar.getInstance().time)
        RefreshMonthView()
    }

    override fun OnActivated() {
        super.OnActivated()
        FCalendarView.RefreshSeleted()
    }

    override fun OnBackKeyPressed(): Boolean {
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_ADDNEW) {
                RefreshMonthView()
            } else if (requestCode == REQUEST_CODE_VIEW) {
                RefreshMonthView()
            }
        }
    }

    fun RefreshMonthView() {
        // The callback receives either a map or null with a message. UI work is posted through
        // runOnUiThread, and nothing happens if the fragment has no activity.
        HqHomeworkDataProvider.getInstance()!!.GetMyDeployedWorkByMonth(FMonth) { map: TreeMap<String, ArrayList<HqHomeWork>>?, s: String? ->
            if (map != null) {
                FMonthData = map
                activity?.runOnUiThread {
                    FCalendarView.RefreshDecorator(getDataCalendarDays())
                    // If the last selected day is outside the loaded month, its key does not start
                    // with FMonth, so the grid keeps its previous contents.
                    val dayKey = FDefaultDateFormat.format(FCalendarView.GetLastSelectedDay().getDate())
                    // Only refresh the day list when the selected day lies in the loaded month
                    if (dayKey.startsWith(FMonth)) {
                        RefreshDayView(FCalendarView.GetLastSelectedDay())
                    }
                }
            } else {
                activity?.runOnUiThread {
                    Toast.makeText(this.context, s, Toast.LENGTH_SHORT).show()
                }
            }
            // This call runs on both the success and the failure path, so the pull-to-refresh
            // indicator stops either way.
            FRefreshlayout.finishRefresh()
        }
    }

    private fun OnSelectDayChanged(day: CalendarDay) {
        // Calendar marks are rebuilt from the current FMonthData before the chosen day's grid is
        // filled.
        var decoratorDays = getDataCalendarDays()
        FCalendarView.RefreshDecorator(decoratorDays)
        RefreshDayView(day)
    }

    internal fun RefreshDayView(day: CalendarDay) {
        val dayKey = FDefaultDateFormat.format(day.getDate())
        // A day with no key in the map yields null, which leaves the adapter cleared so its empty
        // view shows.
        val dayData = FMonthData.get(dayKey)
        FAdapter.Clear()
        if (dayData != null) {
            FAdapter.AddAll(dayData)
        }
        FAdapter.notifyDataSetChanged()
    }

    internal fun getDataCalendarDays(): ArrayList<CalendarDay> {
        var calendarDays = ArrayList<CalendarDay>()
        // Each key is parsed back with the same format, so the marks follow the map's ascending
        // key order. A key in any other format would make parse throw.
        FMonthData.keys.map {
            calendarDays.add(CalendarDay.from(FDefaultDateFormat.parse(it)))
        }
        return calendarDays
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retaining the instance keeps FMonth and FMonthData across configuration changes.
        retainInstance = true
    }

    override fun onResume() {
        super.onResume()
    }
}
