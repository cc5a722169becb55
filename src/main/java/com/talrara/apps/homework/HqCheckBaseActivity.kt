/*
 * A homework-checking screen: it hosts a HqHomeworkWriteCommonFragment for drawing and paging,
 * wires the toolbar, bottom bar and landscape side panels to page, undo, redo and clear actions,
 * and feeds pen events from a Bluetooth listener into that fragment. SetupActivity drives setup in
 * order: status bar, action bar, InitControls, then the subclass's InitNoteFile. The draw board is
 * configured only once the fragment reports it is attached. Fragment page changes refresh the page
 * label and buttons, and most BLE callbacks post their view work to the UI thread. Subclasses
 * supply InitNoteFile, addPage and Submit, and both back and home save before finishing.
 */
package com.talrara.apps.homework

import android.content.res.Configuration
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.talrara.apps.homework.controls.HqDrawTopbarTools
import com.talrara.apps.homework.fragments.HqHomeworkWriteCommonFragment
import com.talrara.apps.homework.utils.HqHomeworkLauncher
import com.talrara.ble.IHqBleListener
import com.talrara.ble.base.HqBaseBleDrawActivity
import com.talrara.ble.core.QhNoteDevice
import com.talrara.drawingbase.HqPenSelectView
import com.melnoto.drawingutils.QhAnimationUtils
import com.melnoto.qhnote.Base.QhBleListener
import com.melnoto.qhnote.Bean.QhNoteLine
import com.melnoto.qhnote.Control.QhDrawType
import com.melnoto.qhnote.Interface.IQhBoardDrawListener
import codec.DataConverter

abstract class HqCheckBaseActivity : HqBaseBleDrawActivity()
{
    /**
     * Created in InitControls, so any of the many !! uses before SetupActivity has run would
     * throw; subclasses may read or replace it through the protected accessors.
     */
    @JvmField protected var FCheckFragment:HqHomeworkWriteCommonFragment? = null
    private var FPnlBottombar:LinearLayout? = null
    private var FDrawTools: HqDrawTopbarTools?=null
    /**
     * True for 300 ms after an outside touch dismissed the pen popup, so onTogglePenSetting
     * ignores the same tap and does not reopen the popup at once.
     */
    private var FIsPopupWinTouchOut:Boolean = false
    private var FImg_PrePage:ImageView? = null
    private var FImg_NextPage:ImageView? = null
    private var FTvPage:TextView? = null
    private var FImg_Bluetooth:ImageView? = null
    private var FPenPopupWin:HqPenSelectView? = null
    private var FPnlPrevPageLandscape:LinearLayout? = null
    private var FPnlNextPageLandscape:LinearLayout? = null
    private var CurrentConfig:Configuration? = null
    private var IsSystemUIVisible = true
    /**
     * Created lazily by getBleListener, then reused.
     */
    private var bleListener: IHqBleListener.Stub? = null

    /**
     * The abstract addPage runs only in onAnimationEnd, so the new page appears after the
     * container's out animation finishes; runOnUiThread lets this be called from any thread.
     */
    private fun AddPageWithAnim()
    {
        runOnUiThread {
            var outAn = QhAnimationUtils.initAnimation(true)
            outAn.setAnimationListener(object :Animation.AnimationListener{
                override fun onAnimationStart(animation: Animation?){}
                override fun onAnimationEnd(animation: Animation?)
                {
                    addPage()
                }
                override fun onAnimationRepeat(animation: Animation?){}
            })
            findViewById<View>(R.id.pnl_page_container).startAnimation(outAn)
        }
    }

    /**
     * Views must be found before setCurrentConfig, because it dereferences FDrawTools, the bottom
     * bar and both landscape panels with !!.
     */
    private fun InitControls()
    {
        FDrawTools = findViewById<View>(R.id.draw_tools) as HqDrawTopbarTools
        FDrawTools!!.setToolListener(ToolListener)
        FPnlBottombar = findViewById<View>(R.id.pnl_bottombar) as LinearLayout
        FPnlPrevPageLandscape = findViewById<View>(R.id.pnl_prev_page_landscape) as LinearLayout
        FPnlNextPageLandscape = findViewById<View>(R.id.pnl_next_page_landscape) as LinearLayout
        FPnlPrevPageLandscape!!.visibility = View.GONE
        FPnlNextPageLandscape!!.visibility = View.GONE
        // Applies the portrait or landscape layout for the orientation the activity starts in.
        setCurrentConfig(resources.configuration)

        FPnlPrevPageLandscape!!.setOnClickListener(MyOnclickListener)
        FPnlNextPageLandscape!!.setOnClickListener(MyOnclickListener)
        findViewById<View>(R.id.pnl_prev_page).setOnClickListener(MyOnclickListener)
        findViewById<View>(R.id.pnl_next_page).setOnClickListener(MyOnclickListener)
        findViewById<View>(R.id.pnl_addpage).setOnClickListener(MyOnclickListener)
        findViewById<View>(R.id.pnl_bluetooth).setOnClickListener(MyOnclickListener)

        FImg_PrePage = findViewById<View>(R.id.iv_prev) as ImageView
        FImg_NextPage = findViewById<View>(R.id.iv_next) as ImageView
        FTvPage = findViewById<View>(R.id.tv_page) as TextView
        FImg_Bluetooth = findViewById<View>(R.id.iv_bluetooth) as ImageView

        // The transaction commit is asynchronous, so the fragment is not attached yet; draw board
        // setup is deferred to setOnFragmentAttached below.
        FCheckFragment = HqHomeworkWriteCommonFragment()
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.fragment, FCheckFragment!!)
        fragmentTransaction.commit()
        // Example: with pageIndex 2 and pageCount 5 the label reads "2/5", and the undo/redo and
        // prev/next buttons are refreshed for the new page.
        FCheckFragment!!.onPageChanged = {
            pageIndex, pageCount ->
            FTvPage!!.text = "$pageIndex/$pageCount"
            RefreshUndoRedoBtn()
            RefreshPreNextPageBtn()
        }

        FCheckFragment!!.setOnFragmentAttached {
            f ->
            InitDrawBoard()
        }
        FPenPopupWin = HqPenSelectView(this)
        FPenPopupWin!!.OnColorSelected = {
            color ->
            FCheckFragment!!.penColor = color
        }
        FPenPopupWin!!.OnSizeSelected = {
            size ->
            FCheckFragment!!.penSize = size
        }

        FPenPopupWin!!.OnDisconnectClicked = { //断开蓝牙
            FCheckFragment!!.setDrawMode(QhDrawType.TouchPen)
        }

        // An outside touch on a non-focusable popup is handled here: the popup is dismissed,
        // reopening is blocked for 300 ms, and true consumes the event; in every other case false
        // leaves the default handling in place.
        FPenPopupWin!!.setTouchInterceptor(object : View.OnTouchListener
        {
            override fun onTouch(view: View?, event: MotionEvent?): Boolean
            {
                if (event!!.action == MotionEvent.ACTION_OUTSIDE) //点击外部消失控制.
                {
                    if (!FPenPopupWin!!.isFocusable()) {
                        FPenPopupWin!!.dismiss()
                        FIsPopupWinTouchOut = true
                        FHandler.postDelayed({
                            FIsPopupWinTouchOut = false
                        }, 300)
                        return true
                    }
                }
                return false
            }
        })
    }

    /**
     * Enables or disables the toolbar undo/redo buttons from the fragment's current undo/redo
     * state.
     */
    protected fun RefreshUndoRedoBtn()
    {
        FDrawTools!!.refreshUndoRedoBtn(FCheckFragment!!.CanUndo(),FCheckFragment!!.CanRedo())
    }

    /**
     * Sets the default pen to red, refreshes undo/redo after each finished stroke (non-null line
     * on actionUp), and makes the popup's colour and size indicators match the fragment.
     */
    private fun InitDrawBoard()
    {
        FCheckFragment!!.penColor = Color.RED
        FCheckFragment!!.setDrawEventListner(object :IQhBoardDrawListener{
            override fun actionUp(line: QhNoteLine?)
            {
                if (line != null)
                {
                    RefreshUndoRedoBtn()
                }
            }
            override fun actionDown(line: QhNoteLine?){}
        })
        FPenPopupWin!!.setColorImageStatus(FCheckFragment!!.penColor)
        FPenPopupWin!!.setSizeImageStatus(FCheckFragment!!.penSize)
    }

    /**
     * The prev0/next0 images mark the first/last page and prev1/next1 mark pages that can be left
     * in that direction.
     */
    private fun RefreshPreNextPageBtn()
    {
        FImg_PrePage!!.setImageResource(if(FCheckFragment!!.IsFirstPage())R.mipmap.prev0 else R.mipmap.prev1)
        FImg_NextPage!!.setImageResource(if(FCheckFragment!!.IsLastPage())R.mipmap.next0 else R.mipmap.next1)
    }

    /**
     * false switches to sticky immersive fullscreen, hiding status and navigation bars with stable
     * layout flags; true resets the flags to the visible state.
     */
    private fun setIsSystemUIVisible(isVisible:Boolean)
    {
        if (isVisible)
        {
            val decorView = window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
        else
        {
            val decorView = window.decorView
            val options: Int = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_FULLSCREEN
            decorView.systemUiVisibility = options
        }
    }

    /**
     * A null config counts as portrait. Landscape shows the side page panels, hides the bottom bar
     * and goes fullscreen; portrait does the reverse.
     */
    private fun setCurrentConfig(config:Configuration?)
    {
        var IsLandscape = (config != null && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
        FDrawTools!!.onScreenOrientationChanged(IsLandscape)
        if (IsLandscape)
        {
            FPnlPrevPageLandscape!!.visibility = View.VISIBLE
            FPnlNextPageLandscape!!.visibility = View.VISIBLE
            FPnlBottombar!!.visibility = View.GONE

            setIsSystemUIVisible(false)
        }
        else
        {
            FPnlPrevPageLandscape!!.visibility = View.GONE
            FPnlNextPageLandscape!!.visibility = View.GONE
            FPnlBottombar!!.visibility = View.VISIBLE

            setIsSystemUIVisible(true)
        }
    }

    /**
     * Portrait bottom-bar panels and landscape side panels map to the same prev/next actions.
     */
    private val MyOnclickListener = object :View.OnClickListener
    {
        override fun onClick(v: View)
        {
            when(v.id)
            {
                R.id.pnl_addpage->{
                    AddPageWithAnim()
                }
                R.id.pnl_prev_page,R.id.pnl_prev_page_landscape->{
                    FCheckFragment!!.PrePage()
                }
                R.id.pnl_next_page,R.id.pnl_next_page_landscape ->{
                    FCheckFragment!!.NextPage()
                }
                R.id.pnl_bluetooth ->{
                    HqHomeworkLauncher.ShowBluetoothActivity(this@HqCheckBaseActivity)
                }
            }
        }
    }

    protected fun getFCheckFragment():HqHomeworkWriteCommonFragment?
    {
        return FCheckFragment
    }

    protected fun setFCheckFragment(checkFragment:HqHomeworkWriteCommonFragment?)
    {
        FCheckFragment = checkFragment
    }

    /**
     * Each editing action refreshes the undo/redo buttons right after it changes the fragment.
     */
    private var ToolListener = object : HqDrawTopbarTools.OnDrawToolListener
    {
        override fun onAddPage()
        {
            AddPageWithAnim()
        }

        override fun onClear()
        {
            FCheckFragment!!.Clear()
            RefreshUndoRedoBtn()
        }

        override fun onRedo()
        {
            FCheckFragment!!.Redo()
            RefreshUndoRedoBtn()
        }

        override fun onShowBleConnect()
        {
            HqHomeworkLauncher.ShowBluetoothActivity(this@HqCheckBaseActivity)
        }

        override fun onTogglePenSetting(view: View)
        {
            // Skips the show while the flag set by the popup's touch interceptor is still on.
            if (!FIsPopupWinTouchOut)
            {
                FPenPopupWin!!.showAsDropDown(view)
            }
        }

        override fun onUndo()
        {
            FCheckFragment!!.Undo()
            RefreshUndoRedoBtn()
        }
    }

    /**
     * Pen actions and board states arrive as enum ordinals. Any action must be a valid
     * QhNotePenAction ordinal, since values()[action] indexes with it directly.
     */
    private inner class BleListener : QhBleListener()
    {
        override fun OnPenAction(action: Int)
        {
            // A pen-down switches the fragment to Bluetooth drawing and exposes the popup's
            // disconnect option; the view change is posted through FHandler.
            if (action == QhNoteDevice.QhNotePenAction.Down.ordinal)
            {
                FHandler.post {
                    FPenPopupWin!!.setDisconnectVisibility(View.VISIBLE)
                }

                FCheckFragment!!.setDrawMode(QhDrawType.BlueToothPen)
            }
            FCheckFragment!!.OnPenAction(QhNoteDevice.QhNotePenAction.values()[action])
        }

        /**
         * The raw string is converted with DataConverter and passed with its size to the
         * fragment's drawHandler on the UI thread; data is dropped while that handler is null.
         */
        override fun OnDataReceived(data: String, size: Int)
        {
            runOnUiThread {
                val handler = FCheckFragment!!.drawHandler
                if (handler != null)
                {
                    handler.sendData2Edit(DataConverter().convertData(data), size)
                }
            }
        }

        override fun OnShouldTurnPage()
        {
            runOnUiThread {
                FCheckFragment!!.NextPage()
            }
        }

        /**
         * States other than connected and disconnected are ignored.
         */
        override fun OnStateChanged(state: Int)
        {
            if (state == QhNoteDevice.QhNoteBoardState.STATE_CONNECTED.ordinal)
            {
                runOnUiThread {
                    onBleConnectChanged(true)
                }
            } else if (state == QhNoteDevice.QhNoteBoardState.STATE_DISCONNECTED.ordinal)
            {
                runOnUiThread {
                    onBleConnectChanged(false)
                }
            }
        }
    }

    /**
     * Keeps the screen on while the pen board is connected. On disconnect it also hides the
     * disconnect option and returns the fragment to touch drawing.
     */
    override fun onBleConnectChanged(connected: Boolean)
    {
        if (connected) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            FPenPopupWin!!.setDisconnectVisibility(View.GONE)
            FCheckFragment!!.setDrawMode(QhDrawType.TouchPen)
        }
        FImg_Bluetooth!!.setImageResource(if(connected)R.mipmap.bluetooth01 else R.mipmap.bluetooth00)
        FDrawTools!!.onBleConnectChanged(connected)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean
    {
        when(item!!.itemId)
        {
            android.R.id.home->{
                SaveCheck()
                finish()
            }
            // Id 1 is the submit item added in onCreateOptionsMenu.
            1->{
                Submit()
            }
            else->{
                return super.onOptionsItemSelected(item)
            }
        }
        return true
    }

    override fun onBackPressed()
    {
        SaveCheck()
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean
    {
        super.onCreateOptionsMenu(menu)
        menu.add(0,1,1,R.string.submit).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM or MenuItem.SHOW_AS_ACTION_WITH_TEXT)
        return true
    }

    /**
     * Saves through the fragment and confirms with a short toast.
     */
    fun SaveCheck()
    {
        FCheckFragment!!.Save()
        Toast.makeText(this,"保存成功！",Toast.LENGTH_SHORT).show()
    }

    /**
     * InitControls runs before InitNoteFile, so subclass note-file setup can already use
     * FCheckFragment and the views.
     */
    override fun SetupActivity()
    {
        InitMaterialStatusBar(ContextCompat.getColor(this,R.color.colorPrimaryRed))
        SetupActionbar(R.id.toolbar)
        InitControls()
        InitNoteFile()
    }

    override fun getBleListener(): IHqBleListener.Stub
    {
        if (bleListener == null)
            bleListener = BleListener()
        return bleListener!!
    }

    /**
     * Re-applies the orientation layout at once. The background image refresh is posted 200 ms
     * later and skipped if the fragment was cleared through setFCheckFragment.
     */
    override fun onConfigurationChanged(newConfig: Configuration?)
    {
        super.onConfigurationChanged(newConfig)
        setCurrentConfig(newConfig)
        FHandler.postDelayed({
            if (FCheckFragment != null )
            {
                FCheckFragment!!.RefreshBackImage()
            }
        },200)
    }

    //region abstract
    abstract fun InitNoteFile()
    /**
     * Called on the UI thread at the end of the add-page animation.
     */
    abstract fun addPage()
    /**
     * Called when the submit menu item is selected.
     */
    abstract fun Submit()
    //endregion
}
