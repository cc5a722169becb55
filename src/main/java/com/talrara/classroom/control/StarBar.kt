/*
 * Draws five stars side by side, each built as a ten-point path. Every star is first painted gray,
 * then painted again in the fill color, clipped to the share of the mark that falls on it. A mark
 * of 2.5 therefore fills two stars and half of the third. Star size and gap are fixed in dp.
 * Touches map the x position to a mark through the starMark setter, which clamps the value and
 * rounds it up when integer marks are on.
 */
package com.talrara.classroom.control

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * A rating bar of five stars. The mark (0..5) fills the stars from the left; touching or dragging
 * across the bar sets it, rounded up to whole stars when integer marks are on.
 */
class StarBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val FStarCount = 5
    /**
     * Each star is 32 dp and the gap is 6 dp, converted to pixels with the screen density.
     */
    private val FStarSize = (32 * resources.displayMetrics.density).toInt()
    private val FSpacing = (6 * resources.displayMetrics.density).toInt()
    private val FPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val FStar = Path()
    private var FIntegerMark = false

    var starMark: Float = 0f
        set(value) {
            val mark = Math.max(0f, Math.min(FStarCount.toFloat(), value))
            // Clamped to 0..5 first. With integer marks 2.1 becomes 3, while 0 stays 0.
            field = if (FIntegerMark) Math.ceil(mark.toDouble()).toFloat() else mark
            invalidate()
        }

    fun setIntegerMark(integerMark: Boolean) {
        // Takes effect on the next assignment; the current mark is not rounded again.
        FIntegerMark = integerMark
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Wants 5 stars and 4 gaps, i.e. 5 × 32 + 4 × 6 = 184 dp wide and 32 dp high.
        setMeasuredDimension(resolveSize(FStarCount * FStarSize + (FStarCount - 1) * FSpacing, widthMeasureSpec),
                resolveSize(FStarSize, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        for (i in 0 until FStarCount) {
            val left = (i * (FStarSize + FSpacing)).toFloat()
            starPath(left)
            FPaint.style = Paint.Style.FILL
            FPaint.color = Color.LTGRAY
            canvas.drawPath(FStar, FPaint)
            // Star i's share of the mark, e.g. a mark of 2.5 gives 1, 1, 0.5, 0, 0 across the five
            // stars.
            val fill = Math.max(0f, Math.min(1f, starMark - i))
            if (fill > 0f) {
                canvas.save()
                canvas.clipRect(left, 0f, left + FStarSize * fill, FStarSize.toFloat())
                FPaint.color = Color.rgb(0xFF, 0xB3, 0x00)
                canvas.drawPath(FStar, FPaint)
                canvas.restore()
            }
        }
    }

    private fun starPath(left: Float) {
        val r = FStarSize / 2f
        FStar.reset()
        for (k in 0 until 10) {
            // Even points lie on the outer radius and odd ones on 0.4 of it, 36° apart, starting
            // straight up.
            val radius = if (k % 2 == 0) r else r * 0.4f
            val angle = Math.toRadians(-90.0 + k * 36.0)
            val x = left + r + (radius * Math.cos(angle)).toFloat()
            val y = r + (radius * Math.sin(angle)).toFloat()
            if (k == 0) FStar.moveTo(x, y) else FStar.lineTo(x, y)
        }
        FStar.close()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                // Keeps a scrolling parent from taking over the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                // x over one star plus one gap, e.g. a touch at 114 dp gives 114 / 38 = 3.0.
                starMark = event.x / (FStarSize + FSpacing)
                return true
            }
        }
        return super.onTouchEvent(event)
    }
}
