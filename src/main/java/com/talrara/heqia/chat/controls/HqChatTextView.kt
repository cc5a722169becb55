/*
 * A TextView for chat text that never reports focusable content and lets its movement method
 * handle touches without the view itself keeping focus.
 */
package com.talrara.heqia.chat.controls

import android.content.Context
import android.text.Spannable
import android.text.method.MovementMethod
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.TextView

class HqChatTextView : TextView {

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
    }

    override fun hasFocusable(): Boolean {
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {

        if (movementMethod == null)
            return super.onTouchEvent(event)

        val move = movementMethod
        // The method is cleared while super handles the event, so TextView does not run it a
        // second time. It is then restored, and focus is turned off again.
        movementMethod = null

        // The text must be Spannable here, or the cast throws.
        val result = move.onTouchEvent(this, text as Spannable, event)
        val result2 = super.onTouchEvent(event)

        movementMethod = move
        setFocusable(false)

        return result || result2

    }
}
