/*
 * Lets a student write homework pages with touch or a Bluetooth pen, then save and submit them.
 * InitControl builds the top toolbar, the writing fragment and a pen-settings popup, reads the
 * homework from the "homework" intent extra, and routes the page and tool buttons to the fragment.
 * Bluetooth events arrive through BleListener, which moves UI work to the main thread to update
 * the connect button, switch the fragment to pen mode, pass pen data on, or turn the page.
 * Orientation changes show or hide the side page panels, the bottom bar and the system bars, then
 * redraw the page background after a short delay. Back and the home item save the fragment;
 * submitting checks for a signature when required, saves, uploads the saved path, and closes with
 * RESULT_OK on success.
 */
package com.talrara.apps.homework

import codec.DataConverter
import android.app.Activity
import android.content.res.Configuration
import android.support.v4.content.ContextCompat
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.talrara.apps.homework.classes.HqHomeWork
import com.talrara.apps.homework.classes.HqHomeworkDataProvider
import com.talrara.apps.homework.controls.HqDrawTopbarTools
import com.talrara.apps.homework.fragments.HqHomeworkWriteCommonFragment
import com.talrara.apps.homework.utils.HqHomeworkLauncher
import com.talrara.ble.IHqBleListener
import com.talrara.ble.base.HqBaseBleDrawActivity
import com.talrara.ble.core.QhNoteDevice
import com.talrara.drawingbase.HqPenSelectView
import com.melnoto.qhnote.Base.QhBleListener
import com.melnoto.qhnote.Bean.QhNoteLine
import com.melnoto.qhnote.Control.QhDrawType
import com.melnoto.qhnote.Interface.IQhBoardDrawListener

class HqStudentHomeworkWriteActivity : HqBaseBleDrawActivity() {

    private var CurrentConfig: Configuration? = null
    lateinit var FPenPopupWin: HqPenSelectView
    lateinit var FCurrentHomework: HqHomeWork
    lateinit var FDoHomeworkFragment: HqHomeworkWriteCommonFragment
    /**
     * Set to true for 300 ms after the pen popup is closed by an outside touch, so the tap that
     * closed it does not reopen it through onTogglePenSetting.
     */
    var FIsPopupWinTouchOut = false
    private lateinit var FProgressBar: ProgressBar
    private lateinit var FBleButton: ImageView
    private lateinit var FLeftPrePage: LinearLayout
    private lateinit var FRightNextPage: LinearLayout
    private lateinit var FDrawTools:HqDrawTopbarTools

    private var bleListener: IHqBleListener.Stub? = null
    /**
     * Creates the listener on the first call and returns the same instance on every later call.
     */
    override fun getBleListener(): IHqBleListener.Stub {
        if (bleListener == null) {
            bleListener = BleListener()
        }
        return bleListener!!
    }

    /**
     * On connect the screen stays on. On disconnect the screen may sleep, the popup's disconnect
     * control is hidden and the fragment goes back to touch drawing. Both cases then update the
     * button icon and the toolbar.
     */
    override fun onBleConnectChanged(connected: Boolean) {
        if (connected) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            FPenPopupWin.setDisconnectVisibility(View.GONE)
            FDoHomeworkFragment.setDrawMode(QhDrawType.TouchPen)
        }
        setConnectButton(connected)
    }

    private fun setConnectButton(connected: Boolean) {
        if(connected){
            FBleButton.setImageResource(R.mipmap.bluetooth01)
        }else{
            FBleButton.setImageResource(R.mipmap.bluetooth00)
        }
        FDrawTools.onBleConnectChanged(connected)
    }

    /**
     * A null config counts as portrait. Landscape shows the side page panels, hides the bottom bar
     * and enters immersive mode; portrait does the reverse.
     */
    private fun setCurrentConfig(config: Configuration?) {
        var isLandscape = config != null && config.orientation == Configuration.ORIENTATION_LANDSCAPE
        FDrawTools.onScreenOrientationChanged(isLandscape)
        if(isLandscape){
            FLeftPrePage.visibility = View.VISIBLE
            FRightNextPage.visibility = View.VISIBLE
            findViewById<View>(R.id.bottom_bar).visibility = View.GONE
            setIsSystemUIVisible(false)
        }else{
            FLeftPrePage.visibility = View.GONE
            FRightNextPage.visibility = View.GONE
            findViewById<View>(R.id.bottom_bar).visibility = View.VISIBLE
            setIsSystemUIVisible(true)
        }
    }

    private var IsSystemUIVisible = true
    private fun setIsSystemUIVisible(isSystemUIVisible:Boolean) {
        if (isSystemUIVisible) {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_VISIBLE)
        } else {
            // The immersive sticky flags hide the status and navigation bars. A swipe from the
            // edge shows them only for a short time.
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_IMMERSIVE
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }

    /**
     * Reapplies the layout for the new orientation and posts the background refresh on FHandler to
     * run 200 ms later.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        setCurrentConfig(newConfig)
        //横竖屏切换之后要刷新一下底图
        FHandler.postDelayed({
            FDoHomeworkFragment.RefreshBackImage()
        }, 200)
    }

    override fun onResume() {
        // Applies the layout for the current orientation each time the activity comes to the
        // front.
        setCurrentConfig(resources.configuration)
        super.onResume()
    }

    override fun SetupActivity() {
        super.SetupActivity()
        InitMaterialStatusBar(ContextCompat.getColor(this, R.color.colorPrimaryRed))
    }

    override fun SetContentView() {
        setContentView(R.layout.activity_student_homework_write)
        SetupActionbar(R.id.toolbar)
        InitControl()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Id 1 is the submit action that onOptionsItemSelected matches.
        menu.add(0, 1, 1, R.string.submit).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM or MenuItem.SHOW_AS_ACTION_WITH_TEXT)
        return true
    }

    /**
     * Both branches still reach the superclass call, so the home item saves first and is then
     * handled by the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
        //提交
            1 -> {
                SubmitHomework()
            }
        //返回
            android.R.id.home -> {
                FDoHomeworkFragment.Save()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Enables the undo and redo buttons from the fragment's state. It is called after each
     * finished stroke, undo, redo, clear and page change.
     */
    protected fun RefreshUndoRedoBtn(){
        FDrawTools.refreshUndoRedoBtn(FDoHomeworkFragment.CanUndo(), FDoHomeworkFragment.CanRedo())
    }

    /**
     * Field order matters: FDrawTools, FLeftPrePage and FRightNextPage must be set before the
     * final setCurrentConfig, which uses all three.
     */
    private fun InitControl() {
        FDrawTools = findViewById<HqDrawTopbarTools>(R.id.draw_tools)
        FDrawTools.setToolListener(ToolListener)
        //加入Fragment
        FDoHomeworkFragment = HqHomeworkWriteCommonFragment()
        // commit() runs the transaction later, so the fragment is not attached yet; work that
        // needs it waits in setOnFragmentAttached below.
        supportFragmentManager.beginTransaction().replace(R.id.fragment, FDoHomeworkFragment).commit()
        //初始化笔设置窗口
        FPenPopupWin = HqPenSelectView(this)
        // The popup starts from the fragment's current pen color and size, and each selection
        // writes back to the fragment.
        FPenPopupWin.setColorImageStatus(FDoHomeworkFragment.penColor)
        FPenPopupWin.setSizeImageStatus(FDoHomeworkFragment.penSize)
        FPenPopupWin.OnColorSelected = { color -> FDoHomeworkFragment.penColor = color }
        FPenPopupWin.OnSizeSelected = { size ->
            FDoHomeworkFragment.penSize = size
        }
        FPenPopupWin.setTouchInterceptor(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // An outside touch closes the popup only when it is not focusable. The touch is
                // then consumed by returning true.
                if (event!!.action == MotionEvent.ACTION_OUTSIDE) {
                    if (!FPenPopupWin.isFocusable) {
                        FPenPopupWin.dismiss()
                        //为了防止PopupWindow隐藏的同时onClick事件的触发
                        FIsPopupWinTouchOut = true
                        FHandler.postDelayed({ FIsPopupWinTouchOut = false }, 300)
                        return true
                    }
                }
                return false
            }
        })

        findViewById<View>(R.id.pnl_prev_page).setOnClickListener(MyOnClickListener)
        findViewById<View>(R.id.pnl_next_page).setOnClickListener(MyOnClickListener)
        findViewById<View>(R.id.iv_add).setOnClickListener(MyOnClickListener)

        FBleButton = findViewById<ImageView>(R.id.iv_bluetooth)
        FBleButton.setOnClickListener(MyOnClickListener)

        // Casting a missing extra to the non-null HqHomeWork throws, so this activity needs the
        // extra to start.
        FCurrentHomework = intent.getSerializableExtra("homework") as HqHomeWork

        // Loading the homework file and attaching the draw listener wait until the fragment is
        // attached.
        FDoHomeworkFragment.setOnFragmentAttached {
            FDoHomeworkFragment.InitFile(FCurrentHomework)

            FDoHomeworkFragment.setDrawEventListner(object : IQhBoardDrawListener {
                override fun actionDown(line: QhNoteLine?) {

                }
                override fun actionUp(line: QhNoteLine?) {
                    // Only a finished stroke with a line refreshes the undo and redo buttons.
                    if (line!=null)
                        RefreshUndoRedoBtn()
                }
            })
        }

        // Example: page 1 of 3 shows "1/3", dims both previous arrows (prev0) and lights both next
        // arrows (next1). Page 3 of 3 dims the next arrows instead. The view updates are posted
        // with runOnUiThread.
        FDoHomeworkFragment.onPageChanged = { page, totle ->
            runOnUiThread{
                findViewById<TextView>(R.id.tv_page).text = page.toString()+"/"+totle
                findViewById<ImageView>(R.id.iv_prev).setImageResource(if (page==1) R.mipmap.prev0 else R.mipmap.prev1)
                findViewById<ImageView>(R.id.iv_leftpre).setImageResource(if (page==1) R.mipmap.prev0 else R.mipmap.prev1)
                findViewById<ImageView>(R.id.iv_next).setImageResource(if (page==totle) R.mipmap.next0 else R.mipmap.next1)
                findViewById<ImageView>(R.id.iv_rightnext).setImageResource(if (page==totle) R.mipmap.next0 else R.mipmap.next1)
            }
            //翻页之后也要更新一下Undo和Redo的状态
            RefreshUndoRedoBtn()
        }

        // The landscape side panels share the click listener with the bottom-bar page buttons.
        FLeftPrePage = findViewById<LinearLayout>(R.id.panel_prevpage).apply {
            setOnClickListener(MyOnClickListener)
        }

        FRightNextPage = findViewById<LinearLayout>(R.id.panel_nextpage).apply {
            setOnClickListener(MyOnClickListener)
        }
        FProgressBar = findViewById<ProgressBar>(R.id.submit_progress)

        // Applies the orientation layout once every view it uses is bound.
        setCurrentConfig(resources.configuration)
    }

    private var ToolListener = object: HqDrawTopbarTools.OnDrawToolListener{
        override fun onShowBleConnect() {
            HqHomeworkLauncher.ShowBluetoothActivity(this@HqStudentHomeworkWriteActivity)
        }

        override fun onTogglePenSetting(anchor:View) {
            // Ignores the toggle for the 300 ms after an outside touch has closed the popup.
            if (!FIsPopupWinTouchOut) {
                FPenPopupWin.showAsDropDown(anchor)
            }
        }

        override fun onUndo() {
            FDoHomeworkFragment.Undo()
            RefreshUndoRedoBtn()
        }

        override fun onRedo() {
            FDoHomeworkFragment.Redo()
            RefreshUndoRedoBtn()
        }

        override fun onClear() {
            FDoHomeworkFragment.Clear()
            RefreshUndoRedoBtn()
        }

        override fun onAddPage() {
            // Homework that needs a signature inserts with InsertHomeworkPage and other homework
            // uses InsertPageAfter. The bottom-bar iv_add button always calls InsertHomeworkPage.
            if(FCurrentHomework.needSign){
                FDoHomeworkFragment.InsertHomeworkPage()
            }else{
                FDoHomeworkFragment.InsertPageAfter()
            }
        }
    }

    override fun onBackPressed() {
        // Saves before the default back handling finishes the activity.
        FDoHomeworkFragment.Save()
        super.onBackPressed()
    }

    /**
     * 底栏功能按钮监听
     */
    private val MyOnClickListener: (View) -> Unit = {
        when (it.id) {
            // The bottom-bar panel and the landscape side panel lead to the same previous-page and
            // next-page calls.
            R.id.pnl_prev_page, R.id.panel_prevpage -> {
                FDoHomeworkFragment.PrePage()
            }
            R.id.pnl_next_page, R.id.panel_nextpage -> {
                FDoHomeworkFragment.NextPage()
            }
            R.id.iv_add -> {
                FDoHomeworkFragment.InsertHomeworkPage()
            }
            R.id.iv_bluetooth -> {
                HqHomeworkLauncher.ShowBluetoothActivity(this@HqStudentHomeworkWriteActivity)
            }
        }
    }

    private fun SubmitHomework() {
        // When the homework needs a signature and none is present, the user sees a toast and
        // nothing is saved or uploaded.
        if (FCurrentHomework.needSign) {
            if (!FDoHomeworkFragment.Signatured()) {
                Toast.makeText(this, R.string.please_sign, Toast.LENGTH_SHORT).show()
                return
            }
        }
        // Save returns the path of the written file, which is the one uploaded.
        val path = FDoHomeworkFragment.Save()
        // The callback hides the progress bar. A non-null success shows a success or failure
        // toast, and only success sets RESULT_OK and finishes. A non-null msg adds its own toast,
        // so one response can show two toasts.
        HqHomeworkDataProvider.getInstance()!!.SubmitStudentHomework(FCurrentHomework.ID, path, { success, msg ->
            FProgressBar.visibility = View.GONE
            success?.apply {
                Toast.makeText(this@HqStudentHomeworkWriteActivity, if (success) R.string.upload_homework_suc_toast else R.string.upload_homework_fail_toast, Toast.LENGTH_SHORT).show()
                if (success) {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
            msg?.apply {
                Toast.makeText(this@HqStudentHomeworkWriteActivity, msg, Toast.LENGTH_SHORT).show()
            }
        })
        // The progress bar is shown after the request is started, and the callback hides it.
        FProgressBar.visibility = View.VISIBLE
    }

    /**
     * Receives device callbacks. Connection changes, pen data and page turns are moved to the UI
     * thread before they touch views or the fragment.
     */
    private inner class BleListener : QhBleListener() {

        override fun OnStateChanged(status: Int) {
            // The raw status is compared with enum ordinals. States other than connected and
            // disconnected are ignored.
            if (status == QhNoteDevice.QhNoteBoardState.STATE_CONNECTED.ordinal) {
                runOnUiThread({ this@HqStudentHomeworkWriteActivity.onBleConnectChanged(true) })
            } else if (status == QhNoteDevice.QhNoteBoardState.STATE_DISCONNECTED.ordinal) {
                runOnUiThread({ this@HqStudentHomeworkWriteActivity.onBleConnectChanged(false) })
            }
        }

        override fun OnPenAction(action: Int) {
            // A pen-down proves a Bluetooth pen is in use, so the popup's disconnect control is
            // shown through FHandler and the fragment switches to Bluetooth pen drawing.
            if (action == QhNoteDevice.QhNotePenAction.Down.ordinal) {
                //有落笔动作，说明是使用蓝牙笔进行操作，则需要把蓝牙笔设置可视化，并且切换为蓝牙笔模式
                FHandler.post({ FPenPopupWin.setDisconnectVisibility(View.VISIBLE) })

                FDoHomeworkFragment.setDrawMode(QhDrawType.BlueToothPen)
            }
            // Every action, pen-down or not, is passed to the fragment after being turned back
            // into QhNotePenAction by its ordinal.
            FDoHomeworkFragment.OnPenAction(QhNoteDevice.QhNotePenAction.values()[action])
        }

        override fun OnDataReceived(data: String?, size: Int) {
            // Each packet gets a new DataConverter on the UI thread. The size argument is passed
            // on unchanged.
            this@HqStudentHomeworkWriteActivity.runOnUiThread({
                val converter = DataConverter()
                // drawHandler must be non-null by the time pen data arrives; the data is
                // converted before it is passed on with its size.
                FDoHomeworkFragment.drawHandler!!.sendData2Edit(converter.convertData(data), size)
            })
        }

        /**
         * The device asks for a page turn, which moves the fragment to its next page on the UI
         * thread.
         */
        override fun OnShouldTurnPage() {
            this@HqStudentHomeworkWriteActivity.runOnUiThread({
                FDoHomeworkFragment.NextPage()
            })
        }
    }
}
