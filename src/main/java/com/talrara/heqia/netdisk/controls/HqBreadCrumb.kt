/*
 * A horizontal breadcrumb trail made of TextViews, one per path level. AddFirstItem resets the
 * trail to a single root item. AddItem appends "> name" and recolours every earlier item with the
 * highlight colour. Each SetItem overload trims children from the end back to the item that
 * matches a tag or a text, so navigating up shortens the trail. Clicks are passed to a registered
 * handler with the item's text and tag, and every child is cast to TextView.
 */
package com.talrara.heqia.netdisk.controls

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.talrara.heqia.netdisk.R

class HqBreadCrumb : LinearLayout, View.OnClickListener {

    interface IOnItemClickEvent {
        fun OnItemClicked(name: String, tag: Any)
    }

    private lateinit var FContext: Context
    /**
     * Assigning TextView.textSize uses sp units; this default of 15 is applied to new items and
     * re-applied by setTextSize.
     */
    private var FTextSize: Int = 15

    public constructor(context: Context) : super(context) {
        FContext = context
    }

    public constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        FContext = context
    }

    public constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        FContext = context
    }

    fun AddFirstItem(name: String, tag: Any) {

        // Clearing the existing children makes the new item the only one, the root of a fresh
        // trail.
        removeAllViews()

        val textView = TextView(FContext)

        textView.setTextColor(Color.GRAY)
        textView.setText(name)
        textView.setTag(tag)
        textView.setPadding(10, 5, 10, 5)

        textView.setOnClickListener(this)
        textView.textSize = FTextSize.toFloat()

        addView(textView)
    }

    fun AddItem(name: String, tag: Any) {

        // Earlier items get the highlight colour, and the new last item is gray.
        for (i in 0..(childCount - 1)) {
            var child = getChildAt(i) as TextView
            child.setTextColor(FContext.resources.getColor(R.color.highlight))
            child.textSize = FTextSize.toFloat()
        }

        val textView = TextView(FContext)

        textView.textSize = FTextSize.toFloat()
        textView.setTextColor(Color.GRAY)
        // The "> " prefix is part of the text, so clicks report it and SetItem(name) must include
        // it for any item after the first.
        textView.setText("> "+name)
        textView.setTag(tag)
        textView.setPadding(10, 6, 10, 6)

        textView.setOnClickListener(this)

        addView(textView)
    }

    fun SetItem(tag: Any) {

        // Children are removed from the last one backwards until the tag matches by equals; the
        // matching child stays. For example, with tags 1, 2, 3, SetItem(2) removes item 3 and
        // darkens item 2. If nothing matches, every child is removed.
        for (i in childCount-1 downTo 0) {

            val child = getChildAt(i) as TextView

            if (child.getTag() == tag) {
                child.setTextColor(Color.DKGRAY)
                break
            }

            removeView(child)
        }
    }

    fun SetItem(name: String) {

        for (i in childCount-1 downTo 0) {

            val child = getChildAt(i) as TextView

            // The match is on the displayed text, including any "> " prefix.
            if (child.getText().toString() == name) {
                child.setTextColor(Color.GRAY)
                break
            }

            removeView(child)
        }
    }

    // 7. 监听item的点击事件
    private var FClickEvent: IOnItemClickEvent? = null

    // 8. 设置点击事件
    fun SetItemClickEventHandler(event: IOnItemClickEvent) {
        FClickEvent = event
    }

    // 9. 点击事件的处理
    override fun onClick(v: View) {
        // Clicks are ignored until SetItemClickEventHandler has been called.
        if (FClickEvent!= null) {
            FClickEvent!!.OnItemClicked((v as TextView).text.toString(), v.getTag())
        }
    }

    public fun setTextSize(size:Int)
    {
        FTextSize = size

        // Existing items are resized too, not only the ones added later.
        for (i in 0..(childCount-1)) {
            var child = getChildAt(i) as TextView
            child.textSize = FTextSize.toFloat()
        }
    }
}
