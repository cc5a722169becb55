/*
 * Scrolls the single line of text from right to left by moving the view's scroll position from a
 * Runnable that reposts itself while FScrolling is true; startScroll posts it once, and stopScroll
 * or detaching clears the flag and removes the pending post.
 */
package com.talrara.drawingbase

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/**
 * 跑马灯：聊天信息排成一行，从右向左滚动
 */
class HqMarqueeView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    constructor(context: Context) : this(context, null)

    private var FOffset = 0
    private var FScrolling = false

    // Moves the text 2 px every 20 ms; once all of it has passed the left edge it comes in again
    // from the right.
    private val FScrollTask = object : Runnable {
        override fun run() {
            FOffset += 2
            // Example: 300 px of text in a 200 px view wraps once the offset passes 500, when the
            // text's end has left the left edge; scrollTo(FOffset - width) starts it just past the
            // right edge.
            if (FOffset > paint.measureText(text.toString()) + width) {
                FOffset = 0
            }
            scrollTo(FOffset - width, 0)
            if (FScrolling) {
                postDelayed(this, 20)
            }
        }
    }

    init {
        setSingleLine(true)
        setHorizontallyScrolling(true)
    }

    fun appendText(msg: String) {
        text = if (text.isEmpty()) msg else "$text   $msg"
    }

    fun startScroll() {
        if (!FScrolling) {
            FScrolling = true
            post(FScrollTask)
        }
    }

    fun stopScroll() {
        FScrolling = false
        removeCallbacks(FScrollTask)
    }

    fun reset() {
        text = ""
        FOffset = 0
        scrollTo(0, 0)
    }

    override fun onDetachedFromWindow() {
        stopScroll()
        super.onDetachedFromWindow()
    }
}
