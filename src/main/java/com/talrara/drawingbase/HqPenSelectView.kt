/*
 * Shows a popup for choosing a pen color, a pen size or a disconnect action, built from the
 * ctrl_pen_selection layout. At construction, initControls walks the inflated view tree once and
 * sorts tagged ImageViews into a color list and a size list. It gives them all one shared click
 * handler. A click dismisses the popup, updates the marker in the matching list and passes the
 * parsed value to a callback. The callbacks are public nullable properties the caller assigns
 * after construction.
 */
package com.talrara.drawingbase

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow

class HqPenSelectView(context: Context)
    :PopupWindow(LayoutInflater.from(context)
        .inflate(R.layout.ctrl_pen_selection, null, true), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) {

    /**
     * Filled only by initControls; the status methods later match against these lists, so views
     * added to the layout afterwards are never highlighted.
     */
    private var listColorImage = mutableListOf<ImageView>()
    private var listSizeImage = mutableListOf<ImageView>()

    /**
     * Tags beginning with "0x" are read as hex colors; any other tag is read as a decimal size.
     */
    private val fBtnClickListener = fun(v:View){
        if(v is ImageView){
            if((v.tag as String).startsWith("0x")) {
                dismiss()
                // Going through Long lets a tag with a high alpha byte parse: "0xFF000000" gives
                // 4278190080, which toInt wraps to -16777216, the same 32 bits as an ARGB Int.
                val colorValue = (v.tag as String).replace("0x", "").toLong(16).toInt()
                setColorImageStatus(colorValue)
                OnColorSelected?.invoke(colorValue)
            }
            else{
                dismiss()
                if(v.tag != null) {
                    val sizeValue = (v.tag as String).toInt()
                    setSizeImageStatus(sizeValue)
                    OnSizeSelected?.invoke(sizeValue)
                }
            }
        }
    }

    init {
        this.isOutsideTouchable = true
        // Color 0 is fully transparent, so only the inflated layout is drawn.
        setBackgroundDrawable(ColorDrawable(0))
        initControls()
    }

    private fun initControls(){

        // Recursively collects tagged ImageViews: tags starting with "0x" are colors, the others are sizes
        var allViewSearch: ((ViewGroup) -> Unit)? = null
        allViewSearch = fun(v:ViewGroup){
            // When a group has no children, the range is empty and nothing is visited.
            for(i in 0..v.childCount - 1) {
                val child = v.getChildAt(i)
                if(child is ImageView) {
                    if(child.tag != null) {
                        if ((child.tag as String).startsWith("0x"))
                            listColorImage.add(child)
                        else
                            listSizeImage.add(child)
                        child.setOnClickListener(fBtnClickListener)
                    }
                }
                else if(child is ViewGroup){
                    allViewSearch!!.invoke(child)
                }
            }
        }

        // The inflated layout's root must be a ViewGroup, or this cast throws.
        allViewSearch!!.invoke(this.contentView as ViewGroup)

        contentView.findViewById<View>(R.id.pnl_disconnect).setOnClickListener {
            OnDisconnectClicked?.invoke()
            // The panel hides itself after notifying, so the caller must call
            // setDisconnectVisibility to show it again.
            setDisconnectVisibility(View.GONE)
        }
    }

    fun setDisconnectVisibility(value: Int){
        contentView.findViewById<View>(R.id.pnl_disconnect).visibility = value
    }

    fun setColorImageStatus(color:Int) {
        listColorImage.forEach {
            // Each tag is parsed the same way as in the click handler, so the marker lands on
            // every swatch whose tag gives an equal color.
            if((it.tag as String ).replace("0x","").toLong(16).toInt() == color){
                it.setImageResource(if(color == Color.WHITE) R.mipmap.select else R.mipmap.ok)
            }
            else{
                // Resource 0 clears the marker on every non-matching swatch.
                it.setImageResource(0)
            }
        }
    }

    fun setSizeImageStatus(sizeValue:Int){
        listSizeImage.forEach {
            if((it.tag as String).toInt() == sizeValue)
                // Only the background changes, so the size icon itself stays visible under the
                // highlight.
                it.setBackgroundResource(R.drawable.round_lightgray)
            else
                it.setBackgroundResource(0)
        }
    }

    /**
     * These are null by default; clicks then just dismiss the popup and update the markers.
     */
    var OnColorSelected:((Int)->Unit)? = null
    var OnSizeSelected:((Int)->Unit)? = null
    var OnDisconnectClicked:(()->Unit)? = null
}
