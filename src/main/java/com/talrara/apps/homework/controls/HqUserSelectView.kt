/*
 * Shows one of two mutually exclusive panels: a "select" bar, or a user panel with an avatar, a
 * name and a remove icon. It starts with the select bar visible. SetUser swaps to the user panel
 * and wires its avatar and remove taps. Removing a user swaps back and clears the panel. The code
 * reaches the user panel's children by index, so the layout must keep the avatar ImageView at 0,
 * the name TextView at 1 and the remove ImageView at 2.
 */
package com.talrara.apps.homework.controls

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.talrara.apps.homework.R
import com.talrara.apps.homework.utils.HqHomeworkImageOptions

import org.xutils.x

class HqUserSelectView : LinearLayout {
    private lateinit var FPnlSelectItem:LinearLayout
    private lateinit var FPnlUser:LinearLayout

    var OnHeadIconClick: (() -> Unit)? = null
    var OnSelectBarClick: (() -> Unit)? = null
    var OnUserRemoved: (() -> Unit)? = null


    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null
    ) : super(context, attrs) {
        val view = LayoutInflater.from(context).inflate(R.layout.view_user_select, this, true)

        FPnlSelectItem = view.findViewById(R.id.pnl_selectitem) as LinearLayout
        FPnlSelectItem.visibility = View.VISIBLE
        FPnlSelectItem.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                OnSelectBarClick?.invoke()
            }
        })
        FPnlUser = view.findViewById(R.id.pnl_user) as LinearLayout
        FPnlUser.visibility = View.GONE
    }

    /**
     * Reverses SetUser and blanks the avatar and name, so a stale user is not shown if the panel
     * appears again.
     */
    private fun RemoveUser() {
        FPnlUser.visibility = View.GONE
        FPnlSelectItem.visibility = View.VISIBLE
        (FPnlUser.getChildAt(0) as ImageView).setImageResource(0)
        (FPnlUser.getChildAt(1) as TextView).text=""
    }

    /**
     * Calling this again replaces the avatar and remove listeners rather than adding more, since a
     * view holds one click listener.
     */
    fun SetUser(iconUrl:String, name:String) {
        FPnlSelectItem.visibility = View.GONE
        FPnlUser.visibility = View.VISIBLE
        // The avatar is loaded from the URL through the xUtils image loader, using the shared user
        // image options.
        org.xutils.x.image().bind(FPnlUser.getChildAt(0) as ImageView, iconUrl, HqHomeworkImageOptions.getUserImageOptions())
        (FPnlUser.getChildAt(1) as TextView).text = name
        (FPnlUser.getChildAt(0) as ImageView).setOnClickListener(object  : View.OnClickListener {
            override fun onClick(view: View) {
                OnHeadIconClick?.invoke()
            }
        })

        (FPnlUser.getChildAt(2) as ImageView).setOnClickListener(object  : View.OnClickListener {
            override fun onClick(view: View) {
                // The view is reset before OnUserRemoved runs, so the callback sees the select bar
                // already showing.
                RemoveUser()
                OnUserRemoved?.invoke()
            }
        })


    }
}
