/*
 * Lets a vertical drag fold a calendar placed above a list between a full month grid and a single
 * week row. Touches are taken from the list only when the drag is mostly vertical and the list is
 * at its top. Each move then goes through onTouchEvent to moveToScroll, which scrolls the calendar
 * and pulls the content up with a negative top margin. On release, smoothCollapse or smoothExpand
 * steps scrollCountY on a worker thread and posts each step to the UI thread, ending in
 * CalendarMode.WEEKS or CalendarMode.MONTHS. init runs on the first window focus and finds both
 * children and the list that the touch code relies on.
 */
package com.talrara.apps.homework.controls

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import com.prolificinteractive.materialcalendarview.CalendarMode
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import java.util.Calendar

/**
 * Expects two children: an HqCalendarView first, then a ViewGroup that is either a RecyclerView or
 * a SmartRefreshLayout holding one.
 */
class HqHandMoveLayout : LinearLayout {


    /**
     * Last touch point seen by onTouchEvent. 0 in both means there is no point yet, so the first
     * ACTION_MOVE after a reset only records the position.
     */
    private var mLastX: Int = 0
    private var mLastY: Int = 0

    /**
     * Touch-down point that onInterceptTouchEvent uses to measure the drag before deciding to take
     * it.
     */
    private var mLastXIntercept: Int = 0
    private var mLastYIntercept: Int = 0
    /**
     * Vertical change between the last two ACTION_MOVE events. ACTION_UP uses its sign and size to
     * choose between expanding and collapsing.
     */
    private var deltaY: Int = 0


    /**
     * Height of the calendar, captured once after its first layout. calendarViewHeight -
     * tileHeight is the largest scrollCountY, the fully collapsed state.
     */
    var calendarViewHeight = 0
     /**
      * Calendar scroll offset that puts the selected week row in view, set by setRowNum.
      */
     var hideTop = 0
     var tileHeight = 0
     /**
      * Fold progress in pixels: 0 is fully expanded and calendarViewHeight - tileHeight is fully
      * collapsed. Its negation is used as the content's top margin.
      */
     var scrollCountY = 0
    /**
     * Smallest animation step and release threshold, loaded from a dimension in init.
     */
    private var minDistance = 0

    private var isInited = false
     var mCalendarView: HqCalendarView? = null
     var mContent: ViewGroup? = null
    private var listView: RecyclerView? = null

     /**
      * True while an animation thread is stepping; dispatchTouchEvent then drops every touch.
      */
     var isInAnimation = false

    constructor(context: Context) : super(context) {
        tileHeight = resources.getDimensionPixelSize(com.talrara.apps.homework.R.dimen.tile_height)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        tileHeight = resources.getDimensionPixelSize(com.talrara.apps.homework.R.dimen.tile_height)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return if (isInAnimation) false else super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        var intercepted = false
        val x = event.x.toInt()
        val y = event.y.toInt()
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                mLastXIntercept = x
                mLastYIntercept = y
                // Passes the down event to onTouchEvent so that mLastX and mLastY are set before a
                // later move is intercepted, because the intercepted stream starts with a move.
                onTouchEvent(event)
            }

            MotionEvent.ACTION_MOVE -> {

                val deltaY = y - mLastYIntercept
                val deltaX = x - mLastXIntercept
                // A drag is considered only when it has moved at least 20 pixels on some axis and
                // is no less vertical than horizontal.
                if ((Math.abs(deltaX) >= 20 || Math.abs(deltaY) >= 20) && Math.abs(deltaX) <= Math.abs(deltaY)) {


                    val top = mContent!!.top
                    // Equal edges mean the content has no negative margin, so the calendar is at
                    // rest in either mode. In MONTHS an upward drag is taken when the list is at
                    // its top; in WEEKS a downward one is.
                    if (top == mCalendarView!!.bottom) {
                        if (mCalendarView!!.GetCalendarDisplayMode() == CalendarMode.MONTHS) {
                            if (!listView!!.canScrollVertically(-1) && deltaY <= 0) {
                                intercepted = true
                            }
                        } else if (!listView!!.canScrollVertically(-1) && deltaY >= 0) {
                            intercepted = true
                        }

                    } else {
                        // The content overlaps the calendar, so a fold is in progress, and in
                        // MONTHS any such drag is taken.
                        if (mCalendarView!!.GetCalendarDisplayMode() == CalendarMode.MONTHS) {
                            intercepted = true
                        } else if (!listView!!.canScrollVertically(-1) && deltaY >= 0) {
                            intercepted = true
                        }

                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                mLastXIntercept = 0
                mLastYIntercept = 0
            }
        }

        if (event.action == MotionEvent.ACTION_MOVE && intercepted) {
            // Switching to CalendarMode.MONTHS here keeps the selected week row in view by scrolling to
            // hideTop. Resetting scrollCountY to the collapsed offset lets the drag continue from
            // the current position.
            if (mCalendarView!!.GetCalendarDisplayMode() == CalendarMode.WEEKS) {
                mCalendarView!!.SetCalendarDisplayMode(CalendarMode.MONTHS)
                mCalendarView!!.scrollTo(mCalendarView!!.scrollX, hideTop)
                scrollCountY = calendarViewHeight - tileHeight
            }

        }

        return intercepted
    }


    override fun onTouchEvent(event: MotionEvent): Boolean {
        var handlered = false
        val x = event.x.toInt()
        val y = event.y.toInt()
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                mLastX = x
                mLastY = y
            }
            MotionEvent.ACTION_MOVE -> {
                if (mLastX != 0 && mLastY != 0) {
                    val deltaX = x - mLastX
                    deltaY = y - mLastY
                    if (Math.abs(deltaY) > Math.abs(deltaX)) {
                        // A finger moving up gives a negative deltaY, so the negated value raises
                        // scrollCountY and folds the calendar further.
                        moveToScroll(-deltaY.toFloat())
                        handlered = true
                    }
                }
                mLastX = x
                mLastY = y
                Log.i(javaClass.name, " MotionEvent.ACTION_MOVE")
            }
            MotionEvent.ACTION_UP -> {
                // The last move decides the direction. On a downward move, the calendar expands
                // when the content sits at least one tile below the calendar's top or the last
                // step exceeded minDistance; otherwise it collapses by minDistance.
                if (deltaY > 0)
                    if (mContent!!.top - mCalendarView!!.top >= tileHeight || deltaY > minDistance)
                        smoothExpand(-deltaY)
                    else
                        smoothCollapse(-minDistance)
                else {
                    // On an upward or still release, while the calendar has scrolled less than a
                    // tile, a fold already past one tile with the calendar unscrolled collapses at
                    // once. Otherwise a last step of no more than minDistance upward springs back
                    // open. With minDistance 20, deltaY -10 expands and deltaY -30 collapses.
                    if (mCalendarView!!.scrollY < tileHeight) {
                        if (scrollCountY >= tileHeight) {
                            if (mCalendarView!!.scrollY == 0) {
                                smoothCollapse(-deltaY)
                                mLastX = 0
                                mLastY = 0
                                return handlered
                            }
                        }
                        if (deltaY >= -minDistance)
                            smoothExpand(minDistance)
                        else
                            smoothCollapse(-deltaY)
                    } else
                        smoothCollapse(-deltaY)

                }

                // Resetting to 0 marks that the next gesture has no previous point.
                mLastX = 0
                mLastY = 0
            }
            else -> {
            }
        }

        return handlered
    }

    /**
     * init runs on each focus gain but does its work only the first time.
     */
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (hasWindowFocus) {
            init()
        }
    }

    /**
     * Binds the two children, the list inside the content, minDistance and the selected week row.
     * isInited is set even when childCount is not 2, so later calls do nothing.
     */
    fun init() {
        if (!isInited) {
            if (mCalendarView == null && mContent == null)
                if (childCount == 2) {
                    minDistance = resources.getDimensionPixelOffset(com.talrara.apps.homework.R.dimen.textsize)
                    mCalendarView = getChildAt(0) as HqCalendarView
                    // Keeps hideTop on the row of whichever day becomes selected.
                    mCalendarView!!.AddDayChangedListener { date -> setRowNum(date.getCalendar().get(Calendar.WEEK_OF_MONTH)) }
                    // The calendar height is read once, after the first layout pass, and then the
                    // listener removes itself.
                    mCalendarView!!.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            calendarViewHeight = mCalendarView!!.height
                            mCalendarView!!.viewTreeObserver.removeOnGlobalLayoutListener(this)

                        }
                    })
                    setRowNum(mCalendarView!!.GetLastSelectedDay().getCalendar().get(Calendar.WEEK_OF_MONTH))
                    mContent = getChildAt(1) as ViewGroup
                    if (mContent is RecyclerView) {
                        listView = mContent as RecyclerView
                    } else if (mContent is SmartRefreshLayout) {
                        // Scans the direct children of the refresh layout; when more than one is a
                        // RecyclerView, the last one wins.
                        var i = 0
                        val len = mContent!!.childCount
                        while (i <= len - 1) {
                            if (mContent!!.getChildAt(i) is RecyclerView)
                                listView = mContent!!.getChildAt(i) as RecyclerView
                            i++
                        }
                    }
                }
            isInited = true
        }
    }

     /**
      * hideTop is (rowindex + 1) tiles: rowindex 3 with tileHeight 40 gives 160.
      */
     fun setRowNum(rowindex: Int) {
        hideTop = (rowindex + 1) * tileHeight
    }


    /**
     * Adds the drag step y to scrollCountY and clamps it to 0..calendarViewHeight - tileHeight. Up
     * to hideTop, the calendar scrolls and the content margin follows. Past hideTop, the calendar
     * stays at hideTop and only the content keeps moving up over it, so the week row stays
     * visible.
     */
    private fun moveToScroll(y: Float) {
        scrollCountY += y.toInt()

        if (scrollCountY >= 0 && scrollCountY <= hideTop) {
            mCalendarView!!.scrollTo(mCalendarView!!.scrollX, scrollCountY)
            val layout = mContent!!.layoutParams as LayoutParams
            layout.setMargins(0, -scrollCountY, 0, 0)
            mContent!!.layoutParams = layout
        } else if (scrollCountY <= 0) {
            mCalendarView!!.scrollTo(mCalendarView!!.scrollX, 0)
            scrollCountY = 0
            val layout = mContent!!.layoutParams as LayoutParams
            layout.setMargins(0, 0, 0, 0)
            mContent!!.layoutParams = layout
        } else if (scrollCountY > hideTop) {
            mCalendarView!!.scrollTo(mCalendarView!!.scrollX, hideTop)

            // This lets the step that first crosses the collapsed offset still set the margin to
            // that offset. For example, with a limit of 200, y 30 and scrollCountY 215, the check
            // passes because 215 <= 230, and the margin becomes -200.
            if (scrollCountY <= calendarViewHeight - tileHeight + y) {
                val trueDeltaY: Int
                if (scrollCountY > calendarViewHeight - tileHeight) {
                    trueDeltaY = calendarViewHeight - tileHeight
                } else {
                    trueDeltaY = scrollCountY
                }
                val layout = mContent!!.layoutParams as LayoutParams
                layout.setMargins(0, -trueDeltaY, 0, 0)
                mContent!!.layoutParams = layout
            }
            if (scrollCountY > calendarViewHeight - tileHeight) {
                scrollCountY = calendarViewHeight - tileHeight
            }
        }


    }


     /**
      * Animates toward the collapsed offset on a worker thread, in steps of at least minDistance
      * every 20 ms, then hands the end state to the UI thread. With a limit of 200, dy 30 and
      * scrollCountY 100, it steps to 130, 160 and 190; 220 would pass 200, so it snaps to 200 and
      * switches to WEEKS.
      */
     fun smoothCollapse(deltaY: Int) {
        val dy = Math.max(Math.abs(deltaY), minDistance)
        object : Thread("Thread#smoothCollapse") {

            override fun run() {
                while (true) {
                    // Stops before the next step passes the collapsed offset. The final post
                    // switches to CalendarMode.WEEKS and clears the scroll and margin.
                    if (Math.abs(scrollCountY + dy) > Math.abs(calendarViewHeight - tileHeight)) {
                        post {
                            isInAnimation = false
                            scrollCountY = calendarViewHeight - tileHeight
                            if (mCalendarView!!.GetCalendarDisplayMode() == CalendarMode.MONTHS)
                                mCalendarView!!.SetCalendarDisplayMode(CalendarMode.WEEKS)
                            mCalendarView!!.scrollTo(mCalendarView!!.scrollX, 0)
                            val layout = mContent!!.layoutParams as LayoutParams
                            layout.setMargins(0, 0, 0, 0)
                            mContent!!.layoutParams = layout
                        }
                        break
                    }
                    isInAnimation = true
                    // scrollCountY changes on the worker thread. Each posted block reads it when
                    // it runs on the UI thread, not the value it had when the block was posted.
                    scrollCountY += dy
                    post {
                        // Same split as in moveToScroll: the calendar stops at hideTop while the
                        // content margin follows scrollCountY.
                        if (scrollCountY >= 0 && scrollCountY <= hideTop) {
                            mCalendarView!!.scrollTo(mCalendarView!!.scrollX, scrollCountY)
                        } else {
                            mCalendarView!!.scrollTo(mCalendarView!!.scrollX, hideTop)
                        }
                        val layout = mContent!!.layoutParams as LayoutParams
                        layout.setMargins(0, -scrollCountY, 0, 0)
                        mContent!!.layoutParams = layout
                    }
                    try {
                        sleep((2 * 10).toLong())
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }

                }
            }
        }.start()
    }

    /**
     * Mirrors smoothCollapse: dy is negative with a magnitude of at least minDistance, so
     * scrollCountY steps down to 0 and the animation ends in MONTHS. With minDistance 20, deltaY 5
     * and a start of 70, dy is -20 and the steps are 50, 30 and 10; then 10 - 20 < 0, so it snaps
     * to 0.
     */
    private fun smoothExpand(deltaY: Int) {
        val dy = Math.min(-Math.abs(deltaY), -minDistance)
        object : Thread("Thread#smoothCollapse") {

            override fun run() {
                while (true) {
                    // Stops before scrollCountY would go below 0, then snaps to fully expanded in
                    // CalendarMode.MONTHS.
                    if (scrollCountY + dy < 0) {
                        post {
                            isInAnimation = false
                            scrollCountY = 0
                            mCalendarView!!.SetCalendarDisplayMode(CalendarMode.MONTHS)
                            mCalendarView!!.scrollTo(mCalendarView!!.scrollX, 0)
                            val layout = mContent!!.layoutParams as LayoutParams
                            layout.setMargins(0, 0, 0, 0)
                            mContent!!.layoutParams = layout
                        }
                        break
                    }
                    isInAnimation = true
                    scrollCountY += dy
                    post {
                        Log.e("dd", "scrollCountY ==$scrollCountY")
                        if (scrollCountY >= 0 && scrollCountY <= hideTop) {
                            mCalendarView!!.scrollTo(mCalendarView!!.scrollX, scrollCountY)
                        } else {
                            mCalendarView!!.scrollTo(mCalendarView!!.scrollX, hideTop)
                        }
                        val layout = mContent!!.layoutParams as LayoutParams
                        layout.setMargins(0, -scrollCountY, 0, 0)
                        mContent!!.layoutParams = layout

                    }


                    try {
                        sleep((2 * 10).toLong())
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }

                }
            }
        }.start()
    }

}
