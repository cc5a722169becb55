package com.talrara.hqcommon.controls

import android.support.v4.view.GestureDetectorCompat
import android.support.v7.widget.RecyclerView
import android.view.GestureDetector
import android.view.MotionEvent

/**
 * Reports taps and long presses on the rows of a RecyclerView, and every touch event it sees.
 */
abstract class HqRecyclerItemClickListener(private val FRecyclerView: RecyclerView) : RecyclerView.OnItemTouchListener {
    private val FGestureDetector = GestureDetectorCompat(FRecyclerView.context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            val child = FRecyclerView.findChildViewUnder(e.x, e.y)
            if (child != null) onItemClick(FRecyclerView.getChildViewHolder(child))
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            val child = FRecyclerView.findChildViewUnder(e.x, e.y)
            if (child != null) onLongClick(FRecyclerView.getChildViewHolder(child))
        }
    })

    abstract fun onItemClick(vh: RecyclerView.ViewHolder)

    abstract fun onLongClick(vh: RecyclerView.ViewHolder)

    abstract fun onItemAction(event: MotionEvent)

    // Never intercepts, so every event of the gesture passes through here and on to the rows.
    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        onItemAction(e)
        FGestureDetector.onTouchEvent(e)
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
    }
}
