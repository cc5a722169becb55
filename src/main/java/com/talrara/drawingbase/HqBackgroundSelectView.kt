/*
 * A popup offers four background color swatches plus take-picture and choose-picture actions. Each
 * choice dismisses the popup and reports through one of the nullable callback properties, which do
 * nothing when unset. The init block wires the panels and collects each swatch's first child image
 * into listImage as a selection marker. Only one marker is visible at a time. setBackgroundColor
 * re-syncs the markers with a color chosen elsewhere.
 */
package com.talrara.drawingbase

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow

import com.melnoto.fileutils.QhDateUtils

import java.io.File

/**
 * @Description: 选择图片背景界面
 */
class HqBackgroundSelectView(context: Context) : PopupWindow(LayoutInflater.from(context).inflate(R.layout.ctrl_select_background,null,false),LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,true){
    var OnBackColorSelected: ((Int) -> Unit)? = null
    var OnChooseImage: (() -> Unit)? = null
    /**
     * Receives a path for the photo that is not yet created; the popup only makes the parent
     * directory.
     */
    var OnTakeCamera: (( File) ->Unit)? = null
    var OnBackImageSelected: (( String) -> Unit)? = null

    //定义列表项选中效果数组
    private var listImage:ArrayList<ImageView> = ArrayList();

    //初始化控件
    private fun InitControls( v:View){
        val pnlClearColor = v.findViewById<LinearLayout>(R.id.pnl_color_white);
        val pnlGrayColor = v.findViewById<LinearLayout>(R.id.pnl_color_gray);
        val pnlYellowColor = v.findViewById<LinearLayout>(R.id.pnl_color_yellow);
        val pnlBlueColor = v.findViewById<LinearLayout>(R.id.pnl_color_blue);

        pnlClearColor.setOnClickListener(FOnColorPanelClicked)
        pnlGrayColor.setOnClickListener(FOnColorPanelClicked)
        pnlYellowColor.setOnClickListener(FOnColorPanelClicked)
        pnlBlueColor.setOnClickListener(FOnColorPanelClicked)

        listImage.add( pnlClearColor.getChildAt(0) as  ImageView )
        listImage.add( pnlGrayColor.getChildAt(0) as  ImageView)
        listImage.add( pnlYellowColor.getChildAt(0) as  ImageView)
        listImage.add( pnlBlueColor.getChildAt(0) as  ImageView)


        v.findViewById<View>(R.id.pnl_take_pic).setOnClickListener(TryToTakePicture)
        v.findViewById<View>(R.id.pnl_select_pic).setOnClickListener(TryToSelectPicture)
    }

    private val TryToSelectPicture= View.OnClickListener{
        this.dismiss()
        this.OnChooseImage?.invoke()
    }

    private val TryToTakePicture= View.OnClickListener{
        val sdRoot= File(Environment.getExternalStorageDirectory(),"temp");
        if(!sdRoot.exists()){
            sdRoot.mkdirs();
        }
        // The name is the time to the second plus _temp.jpg, so two captures within one second get
        // the same path.
        val tempPath= File(sdRoot,QhDateUtils.GetCurrentTime("yyyyMMddHHmmss")+"_temp.jpg");
        this.OnTakeCamera?.invoke(tempPath);
        this.dismiss();
    }

    //背景颜色板点中处理
    private val FOnColorPanelClicked={
            view:View ->
        //隐藏窗体
        this.dismiss();
        val colorText = view.tag as String;
        val color= colorText.replace("0x","").toLong(16).toInt()
        OnBackColorSelected?.invoke(color)

        //重置所有图片显示
        for (img in listImage){
            // Clearing every marker first leaves only the clicked swatch's marker visible. Note
            // that the color above comes from the panel's tag, not the image's tag.
            img.visibility=View.GONE
        }
        val linearLayout = view as LinearLayout
        val imgView= linearLayout.getChildAt(0)
        imgView.visibility=View.VISIBLE
    }

    /**
     * Properties initialize in declaration order, so this block must stay below listImage and the
     * listeners that InitControls uses.
     */
    init {
        this.isOutsideTouchable = true;
        this.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
        val content=getContentView();
        InitControls(content)
    }


    /**
     * 根据选中颜色初始化
     */
    fun setBackgroundColor(color:Int) {
        for (img in listImage){
            img.visibility=View.GONE
        }
        val match=listImage.firstOrNull {
            img->
            val colorText = img.tag as String;
            // Tags hold hex text with an optional 0x prefix. For example, "0xFF0000FF" parses as
            // the Long 4278190335, and toInt wraps it to -16776961, which matches the ARGB color
            // Int. A color with no matching tag leaves all markers hidden.
            val colorInt= colorText.replace("0x","").toLong(16).toInt()
            colorInt==color
        }
        if(match!=null){
            match.visibility=View.VISIBLE
        }
    }


}
