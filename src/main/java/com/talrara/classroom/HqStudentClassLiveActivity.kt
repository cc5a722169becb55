/*
 * Runs a student's seat in a live class: it reads the class and the current user from the
 * launching intent, embeds HqStudentLiveClassFragment, connects that fragment to the live room's
 * stroke server and reflects its callbacks in the toolbar labels, the chat marquee and the
 * activity result. SetContentView must run before SetupActivity, because InitControls needs FClazz
 * and FSelf, and InitControls must run before InitEvents, because it creates the fragment that
 * InitEvents wires. The chat marquee and the bottom input bar open and close with height
 * animations. Orientation decides whether the bottom bar and the system bars show. Resume
 * reconnects and unmutes remote voice, a background stop mutes it, and destroy stops the fragment
 * and the timer.
 */
package com.talrara.classroom

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.text.TextUtils
import android.view.KeyEvent
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.talrara.classroom.classes.HqBaseClass
import com.talrara.classroom.classes.HqClassStatus
import com.talrara.classroom.classes.HqLive
import com.talrara.classroom.classes.HqLiveDataProvider
import com.talrara.classroom.classes.HqLiveRoom
import com.talrara.classroom.utils.HqAppEventUtils
import com.talrara.classroom.utils.HqRemindUtils
import com.talrara.drawingbase.HqMarqueeView
import com.talrara.drawingbase.utils.HqAnimationUtils
import com.talrara.heqia.base.HqUserBase
import com.talrara.hqcommon.HqBaseActivity
import com.talrara.microclasslive.HqStudentLiveClassFragment
import com.talrara.microclasslive.classes.QhNoteLiveTextMsg
import com.talrara.microclasslive.classes.QhStudent
import com.melnoto.runtime.util.QhTimerTaskMgr
import com.melnoto.verifyutils.QhRunningUtils
import com.melnoto.verifyutils.QhTouchUtils

class HqStudentClassLiveActivity : HqBaseActivity() {

    /**
     * Created in SetupActivity with 30 * 1000 as its time argument, and stopped in onDestroy.
     */
    private var timerTask: QhTimerTaskMgr? = null

    lateinit var FStudentLiveFragment: HqStudentLiveClassFragment                 // 直播教室的Fragment
    private lateinit var FPnl_BottomBar: LinearLayout                             // 底部输入条
    private lateinit var FImg_EditText_Switch: ImageView                          // 开启输入聊天框的按钮
    private lateinit var FEdit_Text: EditText                                     // 输入框
    private lateinit var FTv_Send: TextView                                       // 发送按钮
    private lateinit var TTxt_Class: TextView                                     // 当前班级名称
    private lateinit var FPnl_Marque: LinearLayout                                // 聊天信息面板
    private lateinit var FMarqueeView: HqMarqueeView                              // 展示跑动的文字信息
    private lateinit var FImg_Chat_Switch: ImageView                              // 开关聊天面板的按钮
    /**
     * Stays null until AttendLivingByGuid returns a room; after that it is reused, so later
     * reconnects skip the server lookup.
     */
    var FLiveRoom: HqLiveRoom? = null                                             // 直播间信息
    private var FInputMethodManager: InputMethodManager? = null
    private lateinit var FSelf: HqUserBase                                        // 自己
    private var CurrentConfig: Configuration? = null
    private var IsSystemUIVisible: Boolean = true
    private lateinit var FLabel_ConnectStatus: TextView                           // 连接状态显示
    lateinit var FClazz: HqLive                                                   // 所在班级

    // ---------------------------------------------------------------------------------------------

    // 处理函数
    // ---------------------------------------------------------------------------------------------
    private fun ConfirmToExit() {
        // setTitle(title) reuses the activity's own title for the dialog.
        val alert = AlertDialog.Builder(this)
        with(alert){
            setTitle(title)
            setMessage(getString(R.string.confirm_to_quit_class))
            setNegativeButton("取消", null)
            setPositiveButton("确定", { _, _ ->
                this@HqStudentClassLiveActivity.setResult(RESULT_OK)
                this@HqStudentClassLiveActivity.finish()
            })
            create().show()
        }
    }

    private fun ConnectLiveServer() {
        // Hops to the UI thread because it may be called from the data provider's callback, and it
        // re-checks FLiveRoom there before touching the label and connecting.
        val ConnectLiveClass = {
            runOnUiThread {
                if (FLiveRoom != null) {
                    FLabel_ConnectStatus.setText(R.string.liveclass_connecting)
                    FStudentLiveFragment.Connect(FLiveRoom!!.strokeUrl, FLiveRoom!!.strokePort)
                }
            }
        }
        if (FLiveRoom == null) {
            // A null result does nothing, so the status label keeps its text and the user can tap
            // it again to retry.
            HqLiveDataProvider.Instance!!.AttendLivingByGuid(FClazz.guid, { result, _ ->
                if (result != null) {
                    FLiveRoom = result.serverInfo
                    ConnectLiveClass()
                }
            })
        } else {
            ConnectLiveClass()
        }
    }
    // ---------------------------------------------------------------------------------------------

    // 初始化函数
    // ---------------------------------------------------------------------------------------------
    private fun InitControls() {
        FInputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // The fragment gets the teacher's login Name; teacher!! throws if the class has no
        // teacher.
        FStudentLiveFragment = HqStudentLiveClassFragment(FSelf, FClazz.teacher!!.Name, FClazz.guid)
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.frag_liveclass, FStudentLiveFragment)
        fragmentTransaction.commit()

        val txt_title = findViewById<TextView>(R.id.tv_title)
        txt_title.setText(FClazz.name)

        FLabel_ConnectStatus = findViewById<TextView>(R.id.connect_status)
        // The connection status label doubles as a retry button (see MyOnClickListener).
        FLabel_ConnectStatus.setOnClickListener(MyOnClickListener)

        val txt_teacher = findViewById<TextView>(R.id.tv_teacher)
        txt_teacher.setText(getString(R.string.tutor_teacher) + ": ")
        TTxt_Class = findViewById<TextView>(R.id.tv_class)
        TTxt_Class.setText(FClazz.name)
        TTxt_Class.visibility = View.GONE

        // commit() is asynchronous, so posting defers this call to a later message on the handler,
        // when the fragment has been attached.
        fHandler?.post(Runnable {
            FStudentLiveFragment.SetDrawboardCanWrite(false)
        })

        FPnl_BottomBar = findViewById<LinearLayout>(R.id.pnl_bottombar)
        FEdit_Text = findViewById<EditText>(R.id.et_text)
        // In landscape, Enter re-hides the system bars that the keyboard may have brought back;
        // returning false lets the EditText still handle the key.
        FEdit_Text.setOnKeyListener { v, keyCode, event ->
            when (keyCode) {
                KeyEvent.KEYCODE_ENTER -> {
                    if (this@HqStudentClassLiveActivity.getResources().configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        setIsSystemUIVisible(false)
                    }
                }
            }
            false
        }
        FTv_Send = findViewById<TextView>(R.id.tv_send)
        FTv_Send.setOnClickListener(MyOnClickListener)

        FPnl_Marque = findViewById<LinearLayout>(R.id.pnl_marque)
        FMarqueeView = findViewById<HqMarqueeView>(R.id.view_marque)
        FImg_Chat_Switch = findViewById<ImageView>(R.id.iv_chat_switch)
        FImg_Chat_Switch.setOnClickListener(MyOnClickListener)

        FImg_EditText_Switch = findViewById<ImageView>(R.id.iv_edittext_switch)
        FImg_EditText_Switch.setOnClickListener(MyOnClickListener)

        // Applies the orientation layout at once, not only on the first configuration change.
        setCurrentConfig(this@HqStudentClassLiveActivity.resources.configuration)
    }

    private fun InitEvents() {
        // Identity sent to the live server: Id is the login Name and Name is the NickName.
        FStudentLiveFragment.OnNeedStudentInfo = {
            val student = QhStudent()
            student.Id = FSelf.Name
            student.Name = FSelf.NickName
            student.Group = "abcd"
            student
        }
        // Always refuses, so this student is never linked by the fragment.
        FStudentLiveFragment.OnCanLinkStudent = { false }
        // Marks the local class Done and sets a RESULT_OK intent carrying ClassStatus, so the
        // caller learns the state even if the user leaves by another path; the teacher label is
        // replaced by the end notice.
        FStudentLiveFragment.OnClassEnd = {
            this@HqStudentClassLiveActivity.runOnUiThread({
                FClazz.status = HqClassStatus.Done
                val it = Intent()
                it.putExtra("ClassStatus", HqClassStatus.Done)
                setResult(Activity.RESULT_OK, it)

                val txt_teacher = this@HqStudentClassLiveActivity.findViewById<TextView>(R.id.tv_teacher)
                txt_teacher.setText(R.string.live_is_end)
            })
        }
        FStudentLiveFragment.OnConnected = {
            this@HqStudentClassLiveActivity.runOnUiThread { FLabel_ConnectStatus.visibility = View.GONE }
        }
        FStudentLiveFragment.OnDisconnected = {
            this@HqStudentClassLiveActivity.runOnUiThread {
                FLabel_ConnectStatus.visibility = View.VISIBLE
                FLabel_ConnectStatus.setText(R.string.microclass_disconnected)
            }
        }
        // Messages that arrive while the marquee panel is hidden are dropped, not buffered.
        FStudentLiveFragment.OnTextMsgReceived = { textMsg: QhNoteLiveTextMsg ->
            val from = textMsg.from
            val content = textMsg.textMsg

            if (FPnl_Marque.isShown) {
                FMarqueeView.appendText(from + ": " + content)
                FMarqueeView.startScroll()
            }
        }
        // Voice is closed as soon as it has been initialised.
        FStudentLiveFragment.OnVoiceInited = {
            FStudentLiveFragment.CloseVoice()
        }
        // Only checks that the info has a teacher; the label itself shows FClazz.teacher's
        // NickName, not the one in the info.
        FStudentLiveFragment.OnClassInfo = {
            if (it?.Teacher != null) {
                this@HqStudentClassLiveActivity.runOnUiThread {
                    val txt_teacher = this@HqStudentClassLiveActivity.findViewById<TextView>(R.id.tv_teacher)
                    txt_teacher.setText("" + getString(R.string.tutor_teacher) + ": " + FClazz.teacher!!.NickName)
                }
            }
        }
        // Matches by login Name, so only the class teacher's login restores the teacher's name in
        // the label.
        FStudentLiveFragment.OnUserLogin = {
            if (it == FClazz.teacher!!.Name) {
                this@HqStudentClassLiveActivity.runOnUiThread {
                    val txt_teacher = this@HqStudentClassLiveActivity.findViewById<TextView>(R.id.tv_teacher)
                    txt_teacher.setText("" + getString(R.string.tutor_teacher) + ": " + FClazz.teacher!!.NickName)
                }
            }
        }
        // Logout of the teacher leaves the label with just the prefix.
        FStudentLiveFragment.OnUserLogout = {
            if (it == FClazz.teacher!!.Name) {
                this@HqStudentClassLiveActivity.runOnUiThread {
                    val txt_teacher = this@HqStudentClassLiveActivity.findViewById<TextView>(R.id.tv_teacher)
                    txt_teacher.setText("" + getString(R.string.tutor_teacher) + ": ")
                }
            }
        }
    }

    /**
     * One listener shared by the status label, the send button and the two switch icons,
     * dispatched by view id.
     */
    private val MyOnClickListener = { view: View ->
        val id = view.id
        when (id) {
            R.id.connect_status -> ConnectLiveServer()
            R.id.tv_send -> {
                val content = FEdit_Text.text.toString()
                // Empty input is ignored; the field is cleared only after a send.
                if (!TextUtils.isEmpty(content)) {
                    FStudentLiveFragment.SendTextMsg(content, FSelf.Name)
                    FEdit_Text.setText("")
                }
            }
            R.id.iv_chat_switch -> {
                // isShown is true only when the panel and all its ancestors are visible.
                if (FPnl_Marque.isShown) {
                    // Stopping and resetting before closing means the marquee starts empty when
                    // reopened.
                    FMarqueeView.stopScroll()
                    FMarqueeView.reset()
                    animateClose(FPnl_Marque)
                    FImg_Chat_Switch.setImageResource(R.drawable.ic_chat)
                } else {
                    animateOpen(FPnl_Marque)
                    FImg_Chat_Switch.setImageResource(R.drawable.ic_unchat)
                }
            }
            R.id.iv_edittext_switch -> {
                if (FPnl_BottomBar.isShown) {
                    animateClose(FPnl_BottomBar)
                } else {
                    animateOpen(FPnl_BottomBar)
                }
            }
        }
    }
    // ---------------------------------------------------------------------------------------------

    // 动画函数
    // ---------------------------------------------------------------------------------------------
    private fun animateClose(layout: LinearLayout) {
        // Animates from the current height to 0 and sets GONE only when the animation ends, so the
        // panel stays laid out while it shrinks.
        val h = layout.height
        val animator = HqAnimationUtils.createDropAnimator(layout, h, 0)
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                layout.visibility = View.GONE
            }
        })
        animator.start()
    }

    private fun animateOpen(layout: LinearLayout) {
        // Must be VISIBLE before measuring; measuring with UNSPECIFIED in both directions gives
        // the panel's natural height, e.g. 0 grows to 120 px when its content wants 120 px.
        layout.visibility = View.VISIBLE
        layout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(
                        0, View.MeasureSpec.UNSPECIFIED))
        val animator = HqAnimationUtils.createDropAnimator(layout, 0, layout.measuredHeight)
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
            }
        })
        animator.start()
    }
    // ---------------------------------------------------------------------------------------------

    // 横竖屏变换函数
    // ---------------------------------------------------------------------------------------------
    private fun setCurrentConfig(config: Configuration?) {
        // A null configuration is treated like portrait: bottom bar shown and system bars visible.
        if (config != null && config!!.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            FPnl_BottomBar.visibility = View.GONE
            setIsSystemUIVisible(false)
        } else {
            FPnl_BottomBar.visibility = View.VISIBLE
            setIsSystemUIVisible(true)
        }
    }

    private fun setIsSystemUIVisible(isVisible: Boolean) {
        if (isVisible) {
            // 0 clears every flag, so the status and navigation bars return.
            this.window.decorView.systemUiVisibility = 0
        } else {
            // Full-screen immersive mode; with IMMERSIVE_STICKY a swipe shows the bars only
            // briefly before they hide again.
            this.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_IMMERSIVE
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }
    // ---------------------------------------------------------------------------------------------

    override fun SetContentView() {
        setContentView(R.layout.activity_student_class_live)

        // Both casts throw if the intent lacks "live" or "self".
        FClazz = intent.getSerializableExtra("live") as HqLive
        FSelf = intent.getSerializableExtra("self") as HqUserBase
    }

    override fun SetupActivity() {
        super.SetupActivity()

        SetupActionbar(R.id.toolbar)

        // A missing "appidentify" extra becomes an empty string.
        HqAppEventUtils.init(if (intent.getStringExtra("appidentify") == null) "" else intent.getStringExtra("appidentify"))

        InitControls()

        InitEvents()

        // 定时提醒下课
        // -----------------------------------------------------------------------------------------
        timerTask = QhTimerTaskMgr(object : QhTimerTaskMgr.IQhTimerTaskListener {
            override fun executeTimerTask() {
                HqRemindUtils.RemindEndClass(this@HqStudentClassLiveActivity, FClazz as HqBaseClass)
            }
        }, 30 * 1000)
        if (timerTask != null) {
            timerTask!!.start()
        }
        // -----------------------------------------------------------------------------------------
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Any touch outside the edit field and the send button hides the soft keyboard, before the
        // normal dispatch; touches on them keep it open so sending does not close it.
        if (FInputMethodManager != null && !QhTouchUtils.IsTouchView(ev, FEdit_Text) && !QhTouchUtils.IsTouchView(ev, FTv_Send)) {
            FInputMethodManager!!.hideSoftInputFromWindow(this@HqStudentClassLiveActivity.currentFocus?.windowToken, 0)
        }

        return super.dispatchTouchEvent(ev)
    }

    override fun onBackPressed() {
        // Back never finishes directly; only the dialog's positive button does.
        ConfirmToExit()
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)

        setCurrentConfig(newConfig)

        // The 200 ms delay lets the new layout settle before the fragment refreshes its background
        // image.
        fHandler.postDelayed({
            FStudentLiveFragment.RefreshBackImage()
        }, 200)
    }

    override fun onDestroy() {
        // The guard is needed because onDestroy can run before SetupActivity has created the
        // fragment.
        if (this::FStudentLiveFragment.isInitialized){
            FStudentLiveFragment.stop()
        }
        if (timerTask != null) {
            timerTask!!.stopNow()
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // item!! throws on null; every item, handled or not, returns true.
        when (item!!.itemId) {
            android.R.id.home -> onBackPressed()
        }

        return true
    }

    override fun onResume() {
        super.onResume()

        // Orientation may have changed while paused, so the layout is reapplied.
        this@HqStudentClassLiveActivity.setCurrentConfig(resources.configuration)
        if (this::FStudentLiveFragment.isInitialized) {
            // Every resume with a lost connection reconnects; a cached FLiveRoom avoids a new
            // lookup.
            if (!FStudentLiveFragment.IsConnected()) {
                ConnectLiveServer()
            }
            // Reopens remote voice that onStop muted, but only once voice has been initialised.
            if (FStudentLiveFragment.IsVoiceInited()) {
                if (FStudentLiveFragment.IsRemoteVoiceMute()) {
                    FStudentLiveFragment.OpenRemoteVoice()
                }
            }
        }

    }

    override fun onStop() {
        super.onStop()

        // Muted only when the whole app goes to the background, so opening another screen of the
        // app keeps the class audio.
        if (QhRunningUtils.isAppRunInBackground(this)) {
            if (this::FStudentLiveFragment.isInitialized) {
                FStudentLiveFragment.CloseRemoteVoice()
            }
        }
    }
}
