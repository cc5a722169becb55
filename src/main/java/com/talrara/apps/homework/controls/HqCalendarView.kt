/*
 * Wraps a MaterialCalendarView and limits selection to the span from the first day of the month
 * three months back to the last day of the current month. It records the last selected day and
 * passes each selection to one optional callback and to a list of listeners. Month changes are
 * reported as "yyyyMM" strings, but only when the month differs from the last one seen. Two
 * EventDecorators mark days that have data: red for unselected days and white for the selected
 * day. A mode switch sets a flag so that the month-change event it causes is swallowed.
 */
package com.talrara.apps.homework.controls

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.talrara.apps.homework.R
import com.talrara.apps.homework.calendar.EventDecorator
import com.talrara.apps.homework.calendar.OneDayDecorator
import com.talrara.apps.homework.calendar.TodayDecorator
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.prolificinteractive.materialcalendarview.CalendarMode
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

open class HqCalendarView : LinearLayout {
    private var FCalendarView: MaterialCalendarView? = null
    /**
     * Set by SetCalendarDisplayMode and cleared by the next month-change event, which is then
     * ignored.
     */
    private var FIsChangingMode: Boolean = false
    private var FMonth: String? = null

    /**
     * Initialised to today, then replaced by the widget's selected date in InitCalendar.
     */
    private var FLastSeletedDay = CalendarDay.today()
    var OnMonthChanged: ((month: String) -> Unit)? = null
    var OnSelectDayChanged: ((day: CalendarDay) -> Unit)? = null
    private val FDecoHasData: EventDecorator = EventDecorator(Color.RED, ArrayList())
    private val FDecoHasDataSelected: EventDecorator = EventDecorator(Color.WHITE, ArrayList())
    var FSelectDayChangedListeners = ArrayList<(day: CalendarDay) -> Unit>()

    constructor(context: Context, attr: AttributeSet) : super(context, attr) {
        LayoutInflater.from(context).inflate(R.layout.control_calendar, this)
        InitCalendar()
    }

    private fun InitCalendar() {
        FCalendarView = findViewById(R.id.calendarView) as MaterialCalendarView
        FCalendarView!!.setCurrentDate(Date())
        val calendar: Calendar = Calendar.getInstance()
        // For a current month of June, max becomes 30 June. Setting day 1 before going back three
        // months makes min 1 March.
        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE))
        val max = calendar.time
        calendar.set(Calendar.DATE, 1)
        calendar.add(Calendar.MONTH, -3)
        val min = calendar.time
        //设置可点击日期的范围
        FCalendarView!!.state().edit().setMinimumDate(min).setMaximumDate(max).setFirstDayOfWeek(2).commit();
        FCalendarView!!.setCurrentDate(Calendar.getInstance())
        FCalendarView!!.setSelectedDate(CalendarDay.today())
        FLastSeletedDay = FCalendarView!!.getSelectedDate()
        FCalendarView!!.addDecorators(
            TodayDecorator(this.context),
            OneDayDecorator(),
            FDecoHasData,
            FDecoHasDataSelected
        )
        FCalendarView!!.setOnDateChangedListener(object : OnDateSelectedListener {
            override fun onDateSelected(
                widget: MaterialCalendarView,
                calendarDay: CalendarDay, selected: Boolean
            ) {
                // Only selection events update the stored day and notify listeners. Deselection is
                // ignored.
                if (selected) {
                    FLastSeletedDay = calendarDay
                    if (OnSelectDayChanged != null) {
                        OnSelectDayChanged!!.invoke(FLastSeletedDay)
                    }
                    if (FSelectDayChangedListeners.size > 0) {
                        for (call in FSelectDayChangedListeners) {
                            call.invoke(FLastSeletedDay)
                        }
                    }
                }
            }
        })
        FCalendarView!!.setOnMonthChangedListener(object : OnMonthChangedListener {
            override fun onMonthChanged(
                widget: MaterialCalendarView,
                calendarDay: CalendarDay
            ) {
                // The first month change after a mode switch is skipped without touching FMonth,
                // so the next real change is still compared with the month before the switch.
                if (FIsChangingMode) {
                    FIsChangingMode = false
                } else {
                    // A day in March formats as four year digits followed by "03".
                    val yearMonth = SimpleDateFormat("yyyyMM")
                    val date = calendarDay.getCalendar()
                    val month = yearMonth.format(date.getTime())
                    // The first change always fires, because FMonth starts null.
                    if (month != FMonth) {
                        if (OnMonthChanged != null) {
                            OnMonthChanged?.invoke(month)
                        }
                    }
                    FMonth = month
                }
            }

        })
    }

    public fun AddDayChangedListener(callback: ((day: CalendarDay) -> Unit)) {
        FSelectDayChangedListeners.add(callback)
    }

    public fun GetCalendarDisplayMode(): CalendarMode {
        return FCalendarView!!.state().calendarMode
    }

    public fun GetLastSelectedDay(): CalendarDay {
        return FLastSeletedDay
    }

    public fun RefreshDecorator(dataDays: ArrayList<CalendarDay>) {
        // Data days other than the selected one go to the red decorator, and the selected day goes
        // to the white one if it has data. For data {3, 7} with 7 selected, red gets {3} and white
        // gets {7}.
        val list = dataDays.filter { it:CalendarDay -> it!= FLastSeletedDay }
        FDecoHasData.clear()
        if (list.size > 0) {
            FDecoHasData.addAll(list)
        }

        FDecoHasDataSelected.clear()
        if (dataDays.contains(FLastSeletedDay)) {
            FDecoHasDataSelected.add(FLastSeletedDay)
        }
        // Decorators are not redrawn until they are invalidated, so cleared and added days would
        // not show without this call.
        FCalendarView!!.invalidateDecorators()
    }

    public fun RefreshSeleted() {
        // Reapplies the stored selection to the widget and redraws the decorators.
        FCalendarView!!.setSelectedDate(FLastSeletedDay)
        FCalendarView!!.invalidateDecorators()
    }

    public fun SetCalendarDisplayMode(mode: CalendarMode) {
        // Changing the mode only when it differs keeps the flag from staying set when no month
        // change follows.
        if (mode != FCalendarView!!.state().calendarMode) {
            FIsChangingMode = true
            FCalendarView!!.state().edit().setCalendarDisplayMode(mode).commit()
        }
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
    }
}
