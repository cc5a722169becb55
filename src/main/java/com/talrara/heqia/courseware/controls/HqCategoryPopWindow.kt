/*
 * Shows a list of categories in a three-column grid inside a full-width popup, highlighting the
 * current selection and reporting a tap. The constructor inflates the layout for the base
 * PopupWindow. The init block then wires a RecyclerView to the inner adapter, which reads
 * FSelectedItem while binding each cell. Tapping a cell passes its item to the listener and then
 * closes the popup, so each opening yields at most one pick.
 */
package com.talrara.heqia.courseware.controls

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.PopupWindow

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talrara.heqia.courseware.R
import com.talrara.heqia.courseware.classes.HqCategoryItem

class HqCategoryPopWindow(context: Activity, data:List<HqCategoryItem>, private var FSelectedItem: HqCategoryItem?, listener: (HqCategoryItem) -> Unit)
    : PopupWindow(LayoutInflater.from(context).inflate(R.layout.dialog_category_items, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true) {
    inner class GridViewAdapter : BaseQuickAdapter<HqCategoryItem, BaseViewHolder>(R.layout.item_course_category) {
        /**
         * Appends straight to the backing list with no change notification; this is enough because
         * it runs in init, before the adapter is attached to the RecyclerView.
         */
        fun AddData(list: List<HqCategoryItem>) {
            mData.addAll(list)
        }


        /**
         * The selection test uses equals, so a null FSelectedItem leaves every cell black.
         */
        override fun convert(viewHolder: BaseViewHolder, item: HqCategoryItem) {
            viewHolder.setText(R.id.tv_content, item.name)
            viewHolder.setText(R.id.tv_count, "(" + item.count + ")")
            // 选中的分类用主题色显示，其余为黑色
            viewHolder.setTextColor(R.id.tv_content, if (item == FSelectedItem)
                ContextCompat.getColor(contentView.context, R.color.colorPrimary) else ContextCompat.getColor(contentView.context, R.color.black))
            viewHolder.setTextColor(R.id.tv_count, if (item == FSelectedItem)
                ContextCompat.getColor(contentView.context, R.color.colorPrimary) else ContextCompat.getColor(contentView.context, R.color.black))
        }
    }

    init {
        // Together with the background drawable set next, this lets a touch outside the window
        // close it.
        isOutsideTouchable = true
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(ColorDrawable(0))

        val mRecyclerView = contentView.findViewById(R.id.recyclerview) as RecyclerView
        mRecyclerView.layoutManager = GridLayoutManager(context, 3)
        val mGridViewAdapter = GridViewAdapter()
        mGridViewAdapter.AddData(data)
        mGridViewAdapter.setOnItemClickListener({ baseAdapter, itemView, position ->
            val ditem = baseAdapter.getItem(position) as HqCategoryItem
            listener(ditem)
            // The listener runs before the dismissal, so it sees the popup still showing.
            dismiss()
        })
        mRecyclerView.adapter = mGridViewAdapter;
    }

}
