/*
 * Builds a drawing toolbar from the control_draw_topbar layout and forwards its button taps to one
 * OnDrawToolListener. The attribute-set constructor inflates the layout and calls initControls,
 * which binds the views, hides the add-page, bluetooth and split panels, and attaches the shared
 * click handler. The host then sets the listener and pushes state back in: bluetooth connection,
 * screen orientation and undo/redo availability. Taps that arrive before a listener is set are
 * dropped.
 */
package com.talrara.apps.homework.controls

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.talrara.apps.homework.R

class HqDrawTopbarTools : LinearLayout {
    /**
     * Together with FPnlTopBluetooth and FPnlTopSplit, this panel is shown only in portrait; see
     * onScreenOrientationChanged.
     */
    private lateinit var FPnlTopAddPage:LinearLayout
    private lateinit var FPnlTopBluetooth:LinearLayout
    private lateinit var FImgTopBluetooth:ImageView
    private lateinit var FPnlTopSplit:LinearLayout
    /**
     * Stays null until setToolListener is called; every dispatch uses a safe call, so taps do
     * nothing until then.
     */
    internal var FToolListener : OnDrawToolListener? = null

    private lateinit var FImg_Redo:ImageView
    private lateinit var FImg_Undo:ImageView

    interface OnDrawToolListener {
        fun onShowBleConnect()
        fun onAddPage()
        fun onUndo()
        fun onRedo()
        fun onClear()
        fun onTogglePenSetting(view: View)
    }

    constructor(context: Context) : super(context) {
    }

    /**
     * Only this constructor inflates the layout and binds the lateinit fields that the public
     * methods use.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.control_draw_topbar, this)
        // MyOnclickListener is already set by this point, because property initializers run before
        // a secondary constructor's body, even though it is declared further down.
        initControls()
    }

    private fun initControls() {
        FPnlTopAddPage = findViewById(R.id.pnl_top_addpage)
        FPnlTopBluetooth = findViewById(R.id.pnl_top_bluetooth)
        FImgTopBluetooth = findViewById(R.id.iv_top_bluetooth)
        FPnlTopSplit = findViewById(R.id.pnl_top_split)

        // Default hide it
        FPnlTopAddPage.visibility = GONE
        FPnlTopBluetooth.visibility = GONE
        FPnlTopSplit.visibility = GONE

        FImg_Undo = findViewById(R.id.iv_undo)
        FImg_Redo = findViewById(R.id.iv_redo)

        FPnlTopAddPage.setOnClickListener(MyOnclickListener)
        FPnlTopBluetooth.setOnClickListener(MyOnclickListener)
        findViewById<View>(R.id.pnl_undo).setOnClickListener(MyOnclickListener)
        findViewById<View>(R.id.pnl_redo).setOnClickListener(MyOnclickListener)

        findViewById<View>(R.id.pnl_clear).setOnClickListener(MyOnclickListener)
        findViewById<View>(R.id.pnl_pen_setting).setOnClickListener(MyOnclickListener)

    }

    /**
     * True shows ic_bluetooth01 and false shows ic_bluetooth00.
     */
    fun onBleConnectChanged(connect:Boolean) = FImgTopBluetooth.setImageResource(if (connect) R.drawable.ic_bluetooth01 else R.drawable.ic_bluetooth00)
    fun onScreenOrientationChanged(portrait:Boolean) {
        if (portrait) {
            FPnlTopAddPage.visibility = View.VISIBLE
            FPnlTopBluetooth.visibility = View.VISIBLE
            FPnlTopSplit.visibility = View.VISIBLE
        } else {
            FPnlTopAddPage.visibility = View.GONE
            FPnlTopBluetooth.visibility = View.GONE
            FPnlTopSplit.visibility = View.GONE
        }
    }

    /**
     * This changes only the icons' enabled state; the click handlers sit on pnl_undo and pnl_redo,
     * so taps there still reach the listener.
     */
    fun refreshUndoRedoBtn(undoEnabled:Boolean, redoEnabled:Boolean) {
        FImg_Undo.isEnabled = undoEnabled
        FImg_Redo.isEnabled = redoEnabled
    }

    fun setToolListener(listener:OnDrawToolListener) {
        this.FToolListener = listener
    }

    /**
     * One handler serves every tappable panel and picks the callback from the tapped view's id;
     * ids that match no branch are ignored.
     */
    private val MyOnclickListener = object :View.OnClickListener {
        override fun onClick(v: View) {
            when {
                v.id==R.id.pnl_top_bluetooth || v.id==R.id.pnl_bluetooth -> {
                    FToolListener?.onShowBleConnect()
                }
                v.id==R.id.pnl_top_addpage || v.id==R.id.pnl_addpage -> {
                    FToolListener?.onAddPage()
                }
                v.id==R.id.pnl_undo -> FToolListener?.onUndo()
                v.id==R.id.pnl_redo -> FToolListener?.onRedo()
                v.id==R.id.pnl_clear -> FToolListener?.onClear()
                // The tapped panel is passed on, for example as an anchor for a pen-settings
                // popup.
                v.id==R.id.pnl_pen_setting -> FToolListener?.onTogglePenSetting(v)

            }
        }

    }
}
