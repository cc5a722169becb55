/*
 * Builds a full-width, focusable popup with two buttons, one for a local pick and one for the net
 * disk, and hands both clicks to the listener the caller supplies. Nothing here dismisses the
 * popup after a click, so the caller's listener must do that if needed.
 */
package com.talrara.heqia.courseware.controls

import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.PopupWindow

import com.talrara.heqia.courseware.R

class HqSelectPopWindow(context: Activity, itemsOnClick: View.OnClickListener): PopupWindow(context)     {
    private val mMenuView: View
    private val btn_select_local: Button
    private val btn_select_netdisk: Button

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        mMenuView = inflater.inflate(R.layout.dialog_publish_menu, null)
        btn_select_local = mMenuView.findViewById(R.id.btn_select_local) as Button
        btn_select_netdisk = mMenuView.findViewById(R.id.btn_select_netdisk) as Button
        //设置按钮监听
        btn_select_local.setOnClickListener(itemsOnClick)
        // Both buttons share one listener, so it must branch on the clicked view's id to know
        // which was pressed.
        btn_select_netdisk.setOnClickListener(itemsOnClick)
        //设置弹出窗体的View
        this.contentView = mMenuView
        //设置弹出窗体的宽
        this.width = ViewGroup.LayoutParams.MATCH_PARENT
        //设置弹出窗体的高
        this.height = ViewGroup.LayoutParams.WRAP_CONTENT
        //设置弹出窗体可获得焦点
        this.isFocusable = true
        //实例化一个ColorDrawable颜色为半透明
        val dw = ColorDrawable(-0x50000000)
        //设置弹出窗体的背景
        this.setBackgroundDrawable(dw)
    }

}
