/*
 * Shows a vertical list of users, each row with a head image, a nickname and a remove icon, above
 * a select bar whose clicks go to OnSelectBarClick. Callers fill the list through AddUsers and
 * read it back through Contains, GetUserCount and GetAllUsers, all of which go to the inner
 * adapter's data list. OnRequestCanRemove, when set, is asked in two places: when a row is drawn,
 * to grey out its remove icon, and when the icon is tapped, to allow or refuse the removal.
 */
package com.talrara.classroom.control

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talrara.classroom.R
import com.talrara.heqia.base.HqUserBase

import org.xutils.image.ImageOptions
import org.xutils.x

class HqCoachSelectUserView : LinearLayout {
    private var FRcycleView: RecyclerView? = null
    private var FAdapter: HqCoachUserAdapter? = null
    /**
     * Read from the maxuser styled attribute in the constructor, and it stays at Integer.MAX_VALUE
     * when the attribute is not given.
     */
    var MaxUsers: Int = Integer.MAX_VALUE
        private set
    var OnSelectBarClick: (() -> Unit)? = null
    /**
     * A false return keeps that user in the list and greys its remove icon, and a null callback
     * lets every user be removed.
     */
    var OnRequestCanRemove: ((HqUserBase) -> Boolean)? = null

    constructor(context: Context) : this(context, null) {}
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        FRcycleView = LayoutInflater.from(context).inflate(R.layout.view_coach_selectuser, this, true).findViewById<View>(R.id.rcyview_user) as RecyclerView
        FRcycleView!!.layoutManager = LinearLayoutManager(context)
        FAdapter = HqCoachUserAdapter()
        FRcycleView!!.adapter = FAdapter
        findViewById<View>(R.id.pnl_selectbar).setOnClickListener { OnSelectBarClick?.invoke() }
        val array = context.obtainStyledAttributes(attrs, intArrayOf(R.attr.maxuser))
        if (array != null)
            MaxUsers = array.getInt(0, Integer.MAX_VALUE)
        array?.recycle()
    }

    fun Contains(user: HqUserBase): Boolean {
        return FAdapter!!.data.contains(user)
    }

    /**
     * Appends without checking for duplicates, so a caller that needs each user only once checks
     * Contains first; the whole list is redrawn afterwards.
     */
    fun AddUsers(users: List<HqUserBase>) {
        FAdapter!!.AddAll(users)
        FAdapter!!.notifyDataSetChanged()
    }

    fun GetUserCount(): Int {
        return FAdapter!!.itemCount
    }

    fun GetAllUsers(): List<HqUserBase> {
        return FAdapter!!.data
    }

    inner class HqCoachUserAdapter : BaseQuickAdapter<HqUserBase, BaseViewHolder>(R.layout.item_coach_user) {
        fun AddAll(users: List<HqUserBase>) {
            mData.addAll(users)
        }

        /**
         * mData.remove drops only the first element equal to user, and the click handler redraws
         * the list afterwards.
         */
        fun Remove(user: HqUserBase) {
            if (OnRequestCanRemove != null) {
                if (OnRequestCanRemove!!.invoke(user))
                    mData.remove(user)
            } else
                mData.remove(user)

        }

        override fun convert(holder: BaseViewHolder, coachuser: HqUserBase) {
            if (!TextUtils.isEmpty(coachuser.Icon))
                org.xutils.x.image().bind(holder.getView< ImageView >(R.id.iv_head), coachuser.Icon, ImageOptions.DEFAULT)
            holder.setText(R.id.tv_name, coachuser.NickName)

            if(OnRequestCanRemove!=null){
                if (!OnRequestCanRemove!!.invoke(coachuser))
                    holder.getView<ImageView>(R.id.iv_remove).setColorFilter(Color.GRAY)
                else
                    holder.getView<ImageView>(R.id.iv_remove).clearColorFilter()
            }

            // The list is redrawn even when the removal is refused, which also refreshes every
            // icon's grey state.
            holder.getView<ImageView>(R.id.iv_remove).setOnClickListener {
                Remove(coachuser)
                notifyDataSetChanged()
            }
            // The divider is shown on every row except the last: with three users, positions 0 and
            // 1 keep it and position 2 hides it.
            holder.setGone(R.id.split, holder.adapterPosition < data.size - 1)
        }
    }
}
