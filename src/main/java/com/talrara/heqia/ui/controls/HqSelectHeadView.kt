/*
 * Keeps a horizontal trail of clickable TextViews, where each later item carries a spacer prefix
 * and earlier items are dimmed. AddFirstItem starts a new trail, AddItem appends, and SetItem
 * trims from the end back to a chosen item. Clicks report the view's displayed text and its tag to
 * the registered handler. Every child is cast to TextView, so only these methods should add
 * children.
 */
package com.talrara.heqia.ui.controls

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.talrara.heqia.R

class HqSelectHeadView: LinearLayout, View.OnClickListener {
    interface IOnItemClickEvent {
        fun OnItemClicked(name: String, tag: Any);
    }

    private var FContext: Context
    private var FClickEvent : IOnItemClickEvent? = null;
    /**
     * Text size in sp; it applies to items added later and, through setTextSize, to the existing
     * ones.
     */
    private var FTextSize : Int = 15;

    constructor(context: Context) : super(context) {
        FContext = context
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        FContext = context
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        FContext = context
    }

    fun AddFirstItem(name: String, tag: Any) {
        removeAllViews()
        val tv = TextView(FContext)
        tv.setTextColor(Color.GRAY)
        tv.text = name
        tv.tag = tag
        tv.setPadding(10, 5, 10, 5)
        tv.setOnClickListener(this)
        tv.textSize = FTextSize.toFloat()
        addView(tv)
    }

    /**
     * Earlier items turn light gray and the new one is gray, so the last item stands out; with the
     * default spacer, "Docs" is shown as "> Docs".
     */
    fun AddItem(name: String, tag: Any, spacer: String = "> ") {
        for (i in 0..(childCount-1)) {
            val txt = getChildAt(i) as TextView
            txt.setTextColor(ContextCompat.getColor(FContext, R.color.lightgray))
            txt.textSize = FTextSize.toFloat()
        }

        val tv = TextView(FContext)
        tv.textSize = FTextSize.toFloat()
        tv.setTextColor(Color.GRAY)
        tv.text = spacer + name
        tv.tag = tag
        tv.setPadding(10, 6, 10, 6)
        tv.setOnClickListener(this)
        addView(tv)
    }

    fun ClearItems() {
        removeAllViews()
    }

    /**
     * Walks back from the last item, removing items until one has an equal tag, which is marked
     * dark gray. For example, with Home, Docs and Pics, choosing the Docs tag removes Pics. If no
     * tag matches, every item is removed.
     */
    fun SetItem(tag: Any) {
        for (i in (childCount-1) downTo 0) {
            val tv = getChildAt(i) as TextView
            if (tv.tag == tag) {
                tv.setTextColor(Color.DKGRAY)
                break
            } else {
                removeView(tv);
            }
        }
    }

    fun SetItem(name : String) {
        for (i in (childCount-1) downTo 0) {
            val tv = getChildAt(i) as TextView
            // The comparison uses the full displayed text, so for items after the first, the name
            // must include the spacer, for example "> Docs".
            if (tv.text.toString() == name) {
                tv.setTextColor(Color.GRAY)
                break
            } else {
                removeView(tv);
            }
        }
    }

    fun SetItemClickEventHandler(event: IOnItemClickEvent) {
        FClickEvent = event;
    }

    override fun onClick(v: View) {
        if (FClickEvent != null) {
            // The reported text includes any spacer prefix.
            FClickEvent!!.OnItemClicked((v as TextView).text.toString(), v.tag)
        }
    }

    fun setTextSize(i : Int) {
        FTextSize = i
        for (pos in 0..(childCount-1)) {
            (getChildAt(pos) as TextView).textSize = FTextSize.toFloat()
        }
    }
}
