/*
 * Shows a week calendar of classes, loaded month by month from the class data provider, using the
 * student or the teacher call chosen by the intent's type. The calendar's month listener records
 * each requested month and asks the provider once per month. It appends each answer's classes as
 * events to one shared list and returns the cached events that fall in the requested month. Each
 * class becomes an event that carries the class as its tag, so tapping it opens the details screen
 * for that class. Two menu items switch between one and seven visible days.
 */
package com.talrara.classroom

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.RectF
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView

import com.talrara.classroom.classes.HqClass
import com.talrara.classroom.classes.HqClassDataProvider
import com.talrara.hqcommon.HqBaseActivity
import com.alamkanak.weekview.DateTimeInterpreter
import com.alamkanak.weekview.MonthLoader
import com.alamkanak.weekview.WeekView
import com.alamkanak.weekview.WeekViewEvent
import com.melnoto.fileutils.QhDateUtils

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Random

public class HqClassScheduleActivity : HqBaseActivity()
{
    private var RandomColor = 0

    protected var mWeekView: WeekView? = null

    var tvTitle: TextView? = null

    /**
     * Once set, later month changes leave the title as it is.
     */
    var isCalledNetwork = false

    /**
     * The months (year * 12 + month) already asked for; a month the view asks for again only
     * filters the events already cached.
     */
    private val fetchedMonths = HashSet<Int>()

    /**
     * Holds the events of every fetched month together; the month listener filters this list for
     * each request.
     */
    val events = ArrayList<WeekViewEvent>()

    /**
     * Read from the "type" extra in InitControls; 0 selects the student call and 1 selects the
     * teacher call.
     */
    var FType = 0

    /**
     * Opaque ARGB colours written as Long literals, converted to Int when one is picked.
     */
    private val colors = arrayOf(0xFF59DBE0, 0xFFF57F68, 0xFF87D288, 0xFFF8B552)
    /**
     * The fixed seed makes the same sequence of colours come out on each run.
     */
    private var random = Random(100)

    // Loads each month's classes once, as the view asks for that month (it asks for the months
    // before and after the shown one too), then serves the events that fall in the requested month
    private val onMonthChange = MonthLoader.MonthChangeListener {
            newYear, newMonth->
        if(fetchedMonths.add(newYear * 12 + newMonth)) {
            // The title, this month's, is set only on the first call (which may ask for the month
            // before), so scrolling to another month leaves it unchanged.
            if (!isCalledNetwork) {
                val today = Calendar.getInstance()
                tvTitle!!.text = String.format("%s年%s月 课程", today[Calendar.YEAR], today[Calendar.MONTH] + 1)
            }

            // Any other type fetches nothing, but the month still counts as fetched and is not
            // asked for again.
            when (FType) {
                0 -> {
                    HqClassDataProvider.getInstance()!!
                        .GetStudentCoachesByMonth(newYear, newMonth) { clazzData, error ->

                            // Each answer adds its month's classes to those of the other months.
                            // A null result or an error leaves that month empty.
                            if (clazzData != null) {
                                for (hc in clazzData) {
                                    events.add(toWeekViewEvent(hc))
                                }
                            }

                            // Redraws the view from the events now in the shared list.
                            mWeekView!!.notifyDatasetChanged()
                        }
                }
                1 -> {
                    HqClassDataProvider.getInstance()!!
                        .GetTeacherCoachesByMonth(newYear, newMonth) { clazzData, error ->

                            if (clazzData != null) {
                                for (hc in clazzData) {
                                    events.add(toWeekViewEvent(hc))
                                }
                            }

                            mWeekView!!.notifyDatasetChanged()
                        }
                }
            }

            isCalledNetwork = true
        }

        // For example, for year Y and month 3, an event that starts or ends in March of Y is
        // returned, so an event spanning two months shows in both.
        var m = ArrayList<WeekViewEvent>()
        for(event in events){
            if(eventMatches(event, newYear, newMonth)){
                m.add(event)
            }
        }

        m
    }

    fun eventMatches(event: WeekViewEvent, year: Int, month: Int): Boolean {
        // The listener's month is 1-based while Calendar.MONTH is 0-based, hence month - 1; month
        // 3 matches Calendar.MONTH 2.
        return event.startTime[Calendar.YEAR] == year && event.startTime[Calendar.MONTH] == month - 1 || event.endTime[Calendar.YEAR] == year && event.endTime[Calendar.MONTH] == month - 1
    }

    private fun getRandomColor(): Int {
        // nextInt() % 4 lies in -3..3, so abs yields an index of 0..3; for example, -7 % 4 = -3
        // picks colors[3].
        return colors[Math.abs(random.nextInt() % 4)].toInt()
    }

    @SuppressLint("SimpleDateFormat")
    private fun setupDateTimeInterpreter(shortDate: Boolean) {
        mWeekView!!.setDateTimeInterpreter(object : DateTimeInterpreter {
            override fun interpretDate(date: Calendar): String {
                // The date label puts the date as M/d on top and the uppercase weekday below it;
                // with shortDate, only the weekday's first letter is kept.
                var weekday = SimpleDateFormat("EEE", Locale.getDefault()).format(date.time)
                val format = SimpleDateFormat(" M/d", Locale.getDefault())

                if (shortDate)
                    weekday = weekday[0].toString()
                return format.format(date.time) + "\n" + weekday.uppercase()
            }

            override fun interpretTime(hour: Int): String {
                // Hour 9 gives "09", and hour 14 stays "14".
                return if (hour < 10) "0$hour" else "$hour"
            }
        })
    }

    private fun InitControls() {
        mWeekView = findViewById(R.id.weekView) as WeekView
        tvTitle = findViewById(R.id.tv_title) as TextView

        mWeekView!!.setMonthChangeListener(onMonthChange)
        mWeekView!!.setOnEventClickListener(FEventClickListener)

        // Seven days are shown by default, matching the "7日" menu item.
        mWeekView!!.setNumberOfVisibleDays(7)

        // The column gap is given in dp and the text sizes in sp, and each is converted to pixels
        // for this screen's density.
        mWeekView!!.setColumnGap(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, getResources().getDisplayMetrics()).toInt())
        mWeekView!!.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f, getResources().getDisplayMetrics()).toInt())
        mWeekView!!.setEventTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f, getResources().getDisplayMetrics()).toInt())

        setupDateTimeInterpreter(false)

        // Read after the listeners are attached; the month listener reads FType each time it runs.
        FType = intent.getIntExtra("type", 0)
    }

    override fun SetContentView() {
        setContentView(R.layout.activity_class_schedule)
    }

    override fun SetupActivity() {
        super.SetupActivity()

        InitControls()

        SetupActionbar(R.id.toolbar)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Item ids 1 and 2 are handled in onOptionsItemSelected to show one or seven days.
        menu!!.add(0, 1, 1, "当日").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(0, 2, 2, "7日").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item!!.itemId

        // The up button closes the screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        } else if (id == 1) {
            mWeekView!!.setNumberOfVisibleDays(1)
        } else if (id == 2) {
            mWeekView!!.setNumberOfVisibleDays(7)
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Both times are parsed with the pattern yyyy-MM-dd HH:mm; the end time starts as a clone of
     * the start time and then gets its own time.
     */
    fun toWeekViewEvent(clazz: HqClass):WeekViewEvent {
        var startTime = Calendar.getInstance()
        startTime.time = QhDateUtils.GetDateByString(clazz.getBeginTime(), "yyyy-MM-dd HH:mm")
        var endTime = startTime.clone() as Calendar
        endTime.time = QhDateUtils.GetDateByString(clazz.getEndTime(), "yyyy-MM-dd HH:mm")
        var event = HqClassWeekViewEvent()
        // The class is stored in the tag, where the click listener reads it back.
        event.id = clazz.getID().toLong()
        event.name = clazz.getName()
        event.startTime = startTime
        event.endTime = endTime
        event.color = getRandomColor()
        event.tag = clazz
        return event
    }

    val FEventClickListener = object :WeekView.EventClickListener{
        override fun onEventClick(event: WeekViewEvent, eventRect: RectF) {
            // The cast holds for events built by toWeekViewEvent, which creates every event added
            // to the shared list.
            val hc = (event as HqClassWeekViewEvent).tag as HqClass
            val intent = Intent(this@HqClassScheduleActivity, HqClassDetailsActivity::class.java)
            intent.putExtra("clazz", hc as Serializable)
            intent.putExtra("type", FType)
            startActivity(intent)
        }
    }
}
