/*
 * Runs a teacher's live tutoring session on a pen-and-whiteboard screen. SetupActivity reads the
 * class and the current user from the launch intent, builds the live-class fragment and every
 * control, and starts an end-of-class reminder timer; each onResume then connects to the live
 * server, first fetching the coach room and its files when none is cached. All toolbar and
 * landscape buttons feed one click handler that drives the fragment: voice, undo/redo, clear, and
 * begin or end the class. Document pages opened from the drawer keep their strokes in
 * HqClassDbManager, keyed by class GUID, file id and page index. Camera, gallery and file-selector
 * results are uploaded through HqClassDataProvider and added to the document list. Orientation
 * decides the layout, and onStop/onResume mute and restore audio when the app goes to the
 * background.
 */
package com.talrara.classroom

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.support.design.internal.NavigationMenu
import android.support.v4.app.ActivityCompat
import android.support.v4.widget.DrawerLayout
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.talrara.ble.IHqBleListener
import com.talrara.ble.base.HqBaseBleDrawActivity
import com.talrara.ble.core.QhNoteDevice
import com.talrara.ble.core.QhOptions
import com.talrara.classroom.classes.HqClass
import com.talrara.classroom.classes.HqClassDataProvider
import com.talrara.classroom.classes.HqClassPageLines
import com.talrara.classroom.classes.HqClassStatus
import com.talrara.classroom.classes.HqCoachParams
import com.talrara.classroom.classes.HqCoachRoom
import com.talrara.classroom.db.HqClassDbManager
import com.talrara.classroom.utils.HqAppEventUtils
import com.talrara.classroom.utils.HqRemindUtils
import com.talrara.drawingbase.HqBackgroundSelectView
import com.talrara.drawingbase.HqImageButton
import com.talrara.drawingbase.HqPenSelectView
import com.talrara.drawingbase.utils.HqAnimationUtils
import com.talrara.heqia.HqActions
import com.talrara.heqia.HqServiceManager
import com.talrara.heqia.base.HqFile
import com.talrara.heqia.base.HqUserBase
import com.talrara.heqia.base.IHqEEOptionsProvider
import com.talrara.heqia.utils.HqBaseActivityLauncher
import com.talrara.microclasslive.HqTeacherLiveClassFragment
import com.talrara.microclasslive.classes.QhTeacher
import com.talrara.microclasslive.controls.HqLiveDocListView
import com.talrara.microclasslive.controls.HqTutorFile
import com.talrara.microclasslive.controls.HqTutorFileControlView
import com.melnoto.drawingutils.QhBitmapUtils
import com.melnoto.fileutils.QhDateUtils
import com.melnoto.fileutils.QhFileUtils
import com.melnoto.fileutils.QhUriUtils
import com.melnoto.qhnote.Base.QhBleListener
import com.melnoto.qhnote.Bean.QhNotePage
import com.melnoto.qhnote.Control.QhDrawType
import com.melnoto.qhnote.Utils.QhDiskUtils
import com.melnoto.qhnote.Utils.QhFileProviderUtils
import com.melnoto.runtime.util.QhTimerTaskMgr
import com.melnoto.verifyutils.QhPermissionUtils
import com.melnoto.verifyutils.QhRunningUtils
import io.github.yavski.fabspeeddial.FabSpeedDial
import java.io.File
import java.lang.reflect.Type
import java.text.SimpleDateFormat

    class HqTeacherClassCoachActivity : HqBaseBleDrawActivity() {
        /**
         * Request code used when TryToTakeCamera finds the camera permission missing.
         */
        private val REQ_CAMERA_PERMISSION = 5550
        private var IsSystemUIVisible = true
        private var FPanelPrevPage: View? = null
        private var FPanelNextPage: View? = null
        private var FBackgroundPopWin: HqBackgroundSelectView? = null
        /**
         * While true, a click on the pen button does not show the pen popup.
         */
        var FIsPopupWinTouchOut = false
        private var bleListener: IHqBleListener.Stub? = null
        private var FSelf: HqUserBase? = null
        var FClazz: HqClass? = null
        var FCoachRoom: HqCoachRoom? = null
        /**
         * Set by onStop only when it closed a microphone that was open; onResume reopens the
         * microphone only while this is true and then clears it, so a teacher who muted by hand
         * stays muted.
         */
        private var FMinimizeOnVoice = false
        @JvmField internal var CurrentConfig: Configuration? = null
        private var IsLiveClassBtnVisible = false
        private var timerTask: QhTimerTaskMgr? = null

        /**
         * Filled asynchronously by StartEEOptionsService; UploadLiveImage reads the picture
         * quality preference through it.
         */
        private var FEEOptionsProvider: IHqEEOptionsProvider? = null
        /**
         * In portrait this toggles the bottom bar with a height animation and flips the arrow (up
         * when closed, down when open); in landscape it only hides the bar.
         */
        private val SwitchTipPanelVisible: (View) -> Unit = {
            val newConfig = resources
            if (newConfig.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (pnlBottom!!.isShown) {
                animateClose(pnlBottom!!)
                imgArrow!!.setImageResource(R.mipmap.arrow_up)
            } else {
                animateOpen(pnlBottom!!)
                imgArrow!!.setImageResource(R.mipmap.arrow_down)
            }
        } else {
            pnlBottom!!.visibility = View.GONE
        }
        }

        /**
         * Opens a picker for any image type; result code 11 is handled in onActivityResult, which
         * resolves the chosen URI to a file path and uploads it.
         */
        private val TryToChooseImage = {
            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_PICK
            startActivityForResult(intent, 11)
        }

        /**
         * Remembers where the camera was told to write, because onActivityResult for code 12 needs
         * the path and reads it from here.
         */
        private var FTakeCameraFile: File? = null
        private val TryToTakeCamera: (File)->Unit = {
            FTakeCameraFile = it
            val pm = packageManager

            if (pm.checkPermission(Manifest.permission.CAMERA, packageName) == PackageManager.PERMISSION_GRANTED) {
                // Without an SD card no EXTRA_OUTPUT is set, so the target file may never be
                // written; onActivityResult uploads only if the file exists.
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                if (QhDiskUtils.hasSdcard()) {
                    val uri: Uri?
                    uri = QhFileProviderUtils.GetUriForFileByFileProvider(this, it)

                    // Every activity able to handle the capture intent gets write access to the
                    // FileProvider URI, so whichever camera app the system picks can store the
                    // photo there.
                    val resolveActivities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                    for (resolveInfo in resolveActivities) {
                        val packageName = resolveInfo.activityInfo.packageName
                        this.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    }
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                }
                startActivityForResult(intent, 12)
            } else {
                // Only the permission request happens here; the photo is not taken in this call,
                // so the action has to be started again after the user grants access.
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQ_CAMERA_PERMISSION)
            }
        }

        /**
         * Shared by all children of toolbar_btns and livebtns and the three HqImageButtons; it
         * dispatches on view id, so a portrait button and its landscape twin
         * (btn_mute/btn_livemute, btn_class/btn_startclass, btn_ble_connect/btn_bluetooth) take
         * the same branch.
         */
        private val FToolBtnClickHandler:(View) -> Unit = {
            if (it.id == R.id.btn_documents) {
                if (FDrawerLayout!!.isDrawerOpen(Gravity.END)) {
                    FDrawerLayout!!.closeDrawer(Gravity.END)
                } else {
                    FDrawerLayout!!.openDrawer(Gravity.END)
                }
            } else if (it.id == R.id.btn_mute || it.id == R.id.btn_livemute) {
                // Clicks are ignored until voice is connected; on a toggle both the portrait
                // button and the landscape icon are updated so they always show the same state.
                if (FTeacherCoachFragment!!.IsVoiceConnected()) {
                    if (FTeacherCoachFragment!!.IsLocalVoiceMute()) {
                        FTeacherCoachFragment!!.OpenVoice()
                        btnMute!!.setBackgroundResource(R.drawable.bg_sm_gray)
                        btnMute!!.setImage(R.mipmap.mute_00)
                        findViewById<ImageView>(R.id.btn_livemute).setImageResource(R.drawable.ic_mic_24dp)
                    } else {
                        FTeacherCoachFragment!!.CloseVoice()
                        btnMute!!.setBackgroundResource(R.drawable.bg_sm_red_button)
                        btnMute!!.setImage(R.mipmap.mute_01)
                        findViewById<ImageView>(R.id.btn_livemute).setImageResource(R.drawable.ic_mic_off_24dp)
                    }
                }
            } else if (it.id == R.id.btn_class || it.id == R.id.btn_startclass) {
                // Only a Ready class is started; in any other status the same button opens the
                // exit dialog, which is how a running class is ended.
                when (FTeacherCoachFragment!!.ClassStatus) {
                    HqTeacherLiveClassFragment.HqClassStatus.Ready -> startCoach()
                    else -> ConfirmToExit()
                }
            } else if (it.id == R.id.btn_ble_connect || it.id == R.id.btn_bluetooth) {
                // The implicit action is limited to this app's own package, so only an activity
                // inside this app can receive it.
                val intent = Intent("heqia.common.bluetooth")
                intent.setPackage(packageName)
                startActivity(intent)
            } else if (it.id == R.id.btn_undo) {
                FTeacherCoachFragment!!.Undo()
            } else if (it.id == R.id.btn_redo) {
                FTeacherCoachFragment!!.Redo()
            } else if (it.id == R.id.btn_selpen) {
                if (!FIsPopupWinTouchOut) {
                    FPenPopupWin!!.showAsDropDown(it)
                }
            } else if (it.id == R.id.btn_clear) {
                FTeacherCoachFragment!!.Clear()
            }
        }

        private var FDrawerLayout: DrawerLayout? = null
        /**
         * Forwards pen-board callbacks to the UI thread through runOnUiThread or fHandler before
         * any view is touched; states and pen actions arrive as enum ordinals and are compared
         * against .ordinal.
         */
        inner class BleListener : QhBleListener() {
            val activity = this@HqTeacherClassCoachActivity
            override fun OnStateChanged(state: Int) {
                if (state == QhNoteDevice.QhNoteBoardState.STATE_CONNECTED.ordinal) {
                    runOnUiThread(BleConnectedTask(this))
                } else if (state == QhNoteDevice.QhNoteBoardState.STATE_DISCONNECTED.ordinal) {
                    runOnUiThread(BleDisconnectedTask(this))
                }
            }
            override fun OnDataReceived(data: String, color: Int) {
                runOnUiThread(BleDataReceivedTask(this, data, color))
            }

            override fun OnPenAction(action: Int) {
                // A pen-down switches drawing to the Bluetooth pen, so touching the board takes
                // over from finger drawing.
                if (action == QhNoteDevice.QhNotePenAction.Down.ordinal) {
                    fHandler.post(BlePenActionTask(this))
                    FTeacherCoachFragment!!.setDrawMode(QhDrawType.BlueToothPen)
                }

                // action is an ordinal of QhNotePenAction; values()[action] turns it back into the
                // enum, so any int outside the enum's range throws ArrayIndexOutOfBoundsException.
                FTeacherCoachFragment!!.OnPenAction(QhNoteDevice.QhNotePenAction.values()[action])
            }

            override fun OnShouldTurnPage() {
                runOnUiThread(BleShouldTurnPageTask)
            }
        }

        var FDocListView: HqLiveDocListView? = null
        var FLabel_ConnectStatus: TextView? = null
        var FClassTime: TextView? = null
        var FDocControlView: HqTutorFileControlView? = null
        var FTeacherCoachFragment: HqTeacherLiveClassFragment? = null
        var FLabel_Student: TextView? = null
        var FPenPopupWin: HqPenSelectView? = null
        private var btnClass: HqImageButton? = null
        private var btnBleConnect: HqImageButton? = null
        private var btnMute: HqImageButton? = null
        private var pnlBottom: LinearLayout? = null
        private var pnlTip: LinearLayout? = null
        private var imgArrow: ImageView? = null
        private var isAnimating: Boolean = false
        private var FLabel_ClassName: TextView? = null
        private var FBtnSelPen: ImageView? = null

        /**
         * Starts the class in the fragment, marks the local HqClass as InProcess, switches both
         * the portrait and landscape class buttons to the "end class" look, and then reports
         * entering the coach session to the data provider.
         */
        fun startCoach() {
            FTeacherCoachFragment!!.BeginClass()
            FClazz!!.setStatus(HqClassStatus.InProcess)
            // runOnUiThread runs the block at once when already on the UI thread, as from the
            // click handler, and posts it otherwise.
            runOnUiThread {
                btnClass!!.setText(R.string.label_end_class)
                btnClass!!.setImage(R.mipmap.class_over)
                findViewById<TextView>(R.id.txt_startclass).setText(R.string.label_end_class)
                findViewById<ImageView>(R.id.img_startclass).setImageResource(R.drawable.ic_stop_24dp)
            }
            HqClassDataProvider.getInstance()!!.EnterOrExitCoach(FClazz!!.getID(), true, HqTeacherClassCoachActivityStartCoach2)
        }


        /**
         * Called from onResume and from taps on the connection-status label. A cached coach room
         * connects at once; otherwise the coach info is fetched and the connection made in the
         * callback; with no data provider the activity closes.
         */
        private fun ConnectLiveServer() {
            val connectToLiveClass = ConnectToLiveClassCallback(this)
            if (FCoachRoom != null) {// 如果已经存在，则直接连
                connectToLiveClass()
            } else if (HqClassDataProvider.getInstance() != null) {//如果不存在，则先获取辅导信息再连
                HqClassDataProvider.getInstance()!!.GetInfosByCoachID(FClazz!!.getID()) {callbackCoachParams: HqCoachParams?, s: String? ->
                    if (callbackCoachParams != null) {
                        if (callbackCoachParams.getFiles() != null) {
                            // The coach's files are added only on a fetch, and a fetch happens
                            // only while FCoachRoom is null, so after one successful fetch later
                            // calls do not add the files again.
                            FDocListView!!.AddFiles(callbackCoachParams.getFiles()!!)
                        }
                        FCoachRoom = callbackCoachParams.getRoom()

                        connectToLiveClass()
                    }
                }
            } else {//没有数据提供者，则关闭页面
                finish()
            }
        }

        private fun CheckVoicePermission() {
            // Only asks for RECORD_AUDIO with code REQUEST_REQ_PERMISSION (99) and does nothing
            // more when the permission is already held.
            if (!QhPermissionUtils.GetAudioRecordPermission()) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_REQ_PERMISSION)
            }
        }
        /**
         * Request code for the file selector; onActivityResult reads its "result" extra as a
         * HashSet<HqFile>.
         */
        private val REQUEST_CODE_SELECT_FILES = 8881
        /**
         * Must run after FClazz and FSelf are set, since the fragment and labels read them. The
         * fragment is created before the pen popup because the popup's starting colour and size
         * are read from the fragment.
         */
        private fun InitControls() {
            InitDrawer()

            FTeacherCoachFragment = HqTeacherLiveClassFragment(FSelf!!, FClazz!!.getGuid())
            val fmgr = supportFragmentManager.beginTransaction()
            fmgr.replace(R.id.frag_liveclass, FTeacherCoachFragment!!)
            fmgr.commit()

            FPenPopupWin = HqPenSelectView(this)
            FPenPopupWin!!.setColorImageStatus(FTeacherCoachFragment!!.PenColor)
            FPenPopupWin!!.setSizeImageStatus(FTeacherCoachFragment!!.PenSize)

            FBackgroundPopWin = HqBackgroundSelectView(this)

            FPanelNextPage = findViewById(R.id.panel_nextpage)
            FPanelPrevPage = findViewById(R.id.panel_prevpage)
            // Page-turn panels start hidden; setCurrentConfig shows them only in landscape while a
            // document is open.
            FPanelNextPage!!.visibility = View.GONE
            FPanelPrevPage!!.visibility = View.GONE

            FDocListView = findViewById(R.id.tutor_doclist)
            FLabel_ConnectStatus = findViewById(R.id.connect_status)
            FLabel_ClassName = findViewById(R.id.label_classname)
            FLabel_Student  = findViewById(R.id.label_studentname)
            FDocControlView = findViewById(R.id.classinfo)
            FClassTime = findViewById(R.id.classtime)


            FClassTime!!.setText(R.string.classisready)

            // Tapping the connection-status label retries ConnectLiveServer, which reuses the
            // cached coach room when there is one.
            FLabel_ConnectStatus!!.setOnClickListener { _ -> ConnectLiveServer() }
            FPanelNextPage!!.setOnClickListener {_ -> FDocControlView!!.NextPage()}
            FPanelPrevPage!!.setOnClickListener {_ -> FDocControlView!!.PrevPage()}
            FDocControlView!!.OnDocumentPageChanged = PageTurnCallback(this)
            // Stores the fragment's current page strokes against whichever document and page the
            // control view currently holds.
            FDocControlView!!.OnSavePagelines = {
                SavePageLines(FTeacherCoachFragment!!.GetCurrentPage())
            }
            FDocListView!!.OnDocumentSelected = HqTeacherClassCoachActivityInitControls6(this)
            FLabel_ClassName!!.text = FClazz!!.getName()
            // Besides setting the pen colour, the pen button is tinted with the chosen colour so
            // it shows the current ink.
            FPenPopupWin!!.OnColorSelected = { color -> FTeacherCoachFragment!!.PenColor = color
                findViewById<ImageView>(R.id.btn_selpen).setColorFilter(color, PorterDuff.Mode.SRC_IN)
            }
            FPenPopupWin!!.OnSizeSelected = { size -> FTeacherCoachFragment!!.PenSize = size}
            // Choosing disconnect in the pen popup sends drawing back to touch input.
            FPenPopupWin!!.OnDisconnectClicked = { FTeacherCoachFragment!!.setDrawMode(QhDrawType.TouchPen) }
            FPenPopupWin!!.setTouchInterceptor (PopupTouchListener(this))

            FBackgroundPopWin!!.OnBackColorSelected = {
                    color: Int -> FTeacherCoachFragment!!.BackgroundColor = color
            }
            FBackgroundPopWin!!.OnBackImageSelected = {
                    picturePath: String ->
                val f = File(picturePath)
                FTeacherCoachFragment!!.BackgroundImg = f
            }
            FBackgroundPopWin!!.OnTakeCamera = TryToTakeCamera
            FBackgroundPopWin!!.OnChooseImage = TryToChooseImage

            findViewById<FabSpeedDial>(R.id.btn_add).setMenuListener(object : FabSpeedDial.MenuListener {
                override fun onPrepareMenu(menu: NavigationMenu?): Boolean {
                    return true
                }

                override fun onMenuClosed() {
                }

                override fun onMenuItemSelected(menuItem: MenuItem?): Boolean {
                    when (menuItem!!.itemId) {
                        R.id.menu_add_takephoto -> {
                            val pathName = File(Environment.getExternalStorageDirectory(), "temp") // 调用外部存储相机存储文件
                            if (!pathName.exists())
                                pathName.mkdirs()
                            val file = File(pathName, QhDateUtils.GetCurrentTime("yyyyMMddHHmmss") + "_temp" + ".jpg")
                            TryToTakeCamera(file)
                        }
                        R.id.menu_add_image -> TryToChooseImage()
                        R.id.menu_add_netdisk -> {
                            HqBaseActivityLauncher.ShowSelectFilesActivity(this@HqTeacherClassCoachActivity,
                                    "abcd",
                                    "*.png;*.jpg;*.jpeg;*.ppt;*.doc;*.docx;*.pptx;*.xls;*.xlsx;*.pdf;",
                                    3,
                                    REQUEST_CODE_SELECT_FILES)
                        }
                    }
                    return true
                }
            })

            // Builds the teacher record on each request: Id comes from the class teacher's Name,
            // Name from its NickName, and the group is always "group1".
            FTeacherCoachFragment!!.OnNeedTeacherInfo = {
                QhTeacher().apply {
                    this.setGroup("group1")
                    this.Id = FClazz!!.getTeacher()!!.Name
                    this.Name = FClazz!!.getTeacher()!!.NickName
                }
            }
            FTeacherCoachFragment!!.OnDisconnected = ConnectStatusLostCallback(this)
            FTeacherCoachFragment!!.OnConnected = ConnectedCallback(this)
            FTeacherCoachFragment!!.OnGetStudentInfo = StudentsCallback(this)
            FTeacherCoachFragment!!.OnClassTimer = ClassTimeCallback(this)

            // When a remote page arrives the document view is hidden; an open document's strokes
            // are saved first and CurrDocument is then cleared, so later SavePageLines calls do
            // nothing until a document is opened again.
            FTeacherCoachFragment!!.OnReceivedRemotePage = {
                FDocControlView!!.setVisibility(View.GONE)
                if (FDocControlView!!.CurrDocument != null) {
                    SavePageLines(FTeacherCoachFragment!!.GetCurrentPage())
                    FDocControlView!!.CurrDocument = null
                }
            }

            val toolbtnscontainer = findViewById<ViewGroup>(R.id.toolbar_btns)

            // The range runs from 0 to childCount-1; an empty container gives 0..-1, which is
            // empty, so no listener is set.
            for (i in 0..(toolbtnscontainer.childCount-1)) {
                val ctrl = toolbtnscontainer.getChildAt(i)
                ctrl.setOnClickListener(FToolBtnClickHandler)
            }

            val livebtnscontainer = findViewById<ViewGroup>(R.id.livebtns)

            for (i in 0..(livebtnscontainer.childCount-1)) {
                val ctrl = livebtnscontainer.getChildAt(i)
                ctrl.setOnClickListener(FToolBtnClickHandler)
            }

            btnBleConnect = findViewById(R.id.btn_ble_connect)
            // Start states match what the handlers set later: yellow means the pen board is not
            // connected, red "begin class", gray means the microphone is unmuted.
            btnBleConnect!!.setBackgroundResource(R.drawable.bg_sm_yellow_button)
            btnBleConnect!!.setOnClickListener(FToolBtnClickHandler)

            btnClass = findViewById(R.id.btn_class)
            btnClass!!.setBackgroundResource(R.drawable.bg_sm_red_button)
            btnClass!!.setImage(R.mipmap.class_begin)
            btnClass!!.setText(R.string.label_begin_class)
            btnClass!!.setOnClickListener(FToolBtnClickHandler)

            btnMute = findViewById(R.id.btn_mute)
            btnMute!!.setBackgroundResource(R.drawable.bg_sm_gray)
            btnMute!!.setImage(R.mipmap.mute_00)
            btnMute!!.setText(R.string.mute)
            btnMute!!.setOnClickListener(FToolBtnClickHandler)

            imgArrow = findViewById(R.id.img_arrow)
            pnlBottom = findViewById(R.id.pnl_bottombar)
            pnlTip = findViewById(R.id.pnl_tip)
            // Tapping the tip panel toggles the bottom bar through SwitchTipPanelVisible.
            pnlTip!!.setOnClickListener(SwitchTipPanelVisible)

            FBtnSelPen = findViewById(R.id.btn_selpen)
        }

        internal fun GetWhiteboardPageCount() : Int{
            // Key is "teacher_tutor_" plus the class GUID (GUID "g1" gives "teacher_tutor_g1"),
            // default 1; the value is cast to Int, so a stored value of another type throws.
            return QhOptions.getInstance(this).GetParam("teacher_tutor_${FClazz!!.getGuid()}", 1) as Int
        }
        private fun SaveWhiteboardPageCount() {
            // Writes the whiteboard's page count under the same key GetWhiteboardPageCount reads;
            // both exit buttons of ConfirmToExit call it.
            QhOptions.getInstance(this).SetParam("teacher_tutor_${FClazz!!.getGuid()}", FDocListView!!.GetWhiteboard().getPageCount())
        }
        private fun InitDrawer() {
            FDrawerLayout = findViewById(R.id.drawlayout)
            // Locked closed so a swipe never opens the drawer; it opens only through the documents
            // button and closes through code.
            FDrawerLayout!!.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }

        /**
         * Shows the chosen document in the control view and closes the drawer so the page is
         * visible.
         */
        internal fun OpenDoc(file: HqTutorFile) {
            FDocControlView!!.CurrDocument = file
            FDocControlView!!.setVisibility(View.VISIBLE)
            FDrawerLayout!!.closeDrawer(Gravity.END)
        }
        /**
         * Does nothing when no document is open. The record is keyed by class GUID, document id
         * and the document's current page; a null page stores null lines.
         */
        internal fun SavePageLines(page: QhNotePage?) {
            if (FDocControlView!!.CurrDocument != null) {
                val pagelines = HqClassPageLines()
                pagelines.setClassGuid(FClazz!!.getGuid())
                pagelines.setTutorFileId(FDocControlView!!.CurrDocument!!.getID())
                pagelines.setPageIndex(FDocControlView!!.CurrDocument!!.getCurrPage())
                pagelines.setLines(page?.getLines())

                HqClassDbManager.getInstance()!!.SavePageLines(pagelines)
            }
        }
        /**
         * Needs an open document (CurrDocument is dereferenced with !!); the loaded strokes arrive
         * through the callback object, not as a return value.
         */
        internal fun LoadPageLines() {
            HqClassDbManager.getInstance()!!.LoadPageLines(
                    FClazz!!.getGuid(),
                    FDocControlView!!.CurrDocument!!.getID(),
                    FDocControlView!!.CurrDocument!!.getCurrPage(), HqTeacherClassCoachActivityLoadPageLines1(this))
        }

        /**
         * Created on first request and the same instance is returned on every later call.
         */
        override fun getBleListener(): IHqBleListener.Stub {
            if (bleListener == null) {
                bleListener = BleListener() as IHqBleListener.Stub
            }
            return bleListener!!
        }

        /**
         * Keeps the screen on only while the pen board is connected; on disconnect the popup's
         * disconnect option is hidden and drawing goes back to touch before the button is
         * repainted.
         */
        public override fun onBleConnectChanged(connected: Boolean) {
            if (connected) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                FPenPopupWin!!.setDisconnectVisibility(View.GONE)
                FTeacherCoachFragment!!.setDrawMode(QhDrawType.TouchPen)
            }

            setConnectButton(connected)
        }


        /**
         * Animates the height from its current value down to 0 and sets the view GONE only when
         * the animation ends, so it stays laid out while shrinking; isAnimating is cleared at the
         * end.
         */
        private fun animateClose(view: LinearLayout) {
            val originalHeight = view.height

            val animator = HqAnimationUtils.createDropAnimator(view, originalHeight, 0)
            animator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    view.visibility = View.GONE
                    isAnimating = false
                }
            })
            animator.start()
        }

        private fun animateOpen(view: LinearLayout) {
            // The view must be VISIBLE and measured before the animator is built: an UNSPECIFIED
            // spec lets measuredHeight report the full content height, which becomes the target
            // height.
            view.visibility = View.VISIBLE
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED))
            val animator = HqAnimationUtils.createDropAnimator(view, 0, view.measuredHeight)
            animator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    isAnimating = false
                }
            })
            animator.start()
        }

        /**
         * btnBleConnect is reached through safe calls, so a null button skips those lines while
         * the findViewById lines still run.
         */
        private fun setConnectButton(connected: Boolean) {
            if (connected) {
                btnBleConnect?.setBackgroundResource(R.drawable.bg_sm_blue_button)
                btnBleConnect?.setImage(R.mipmap.ble_connected)
                btnBleConnect?.setText(R.string.ble_connected)
                findViewById<ImageView>(R.id.btn_bluetooth).setImageResource(R.drawable.ic_bluetooth_connected_24dp)
                // Resets the landscape class label when the pen connects: a Ready class shows
                // "begin class"; any other status, and a null fragment, shows "end class".
                findViewById<TextView>(R.id.txt_startclass).setText(if (FTeacherCoachFragment?.ClassStatus == HqTeacherLiveClassFragment.HqClassStatus.Ready) R.string.label_begin_class else R.string.label_end_class)
            } else {
                btnBleConnect?.setBackgroundResource(R.drawable.bg_sm_yellow_button)
                btnBleConnect?.setImage(R.mipmap.ble_unconnected)
                btnBleConnect?.setText(R.string.ble_unconnected)
                findViewById<ImageView>(R.id.btn_bluetooth).setImageResource(R.drawable.ic_bluetooth_24dp)
            }
        }

        private fun UploadLiveDocument(guids: HashSet<HqFile>) {
            // The files' ids are joined with ", ", e.g. "12, 13".
            val tutorfiles = guids.joinToString(transform = HqTeacherClassCoachActivityUploadLiveDocumentIds1)
            HqClassDataProvider.getInstance()!!.AddNewTutorFile(FClazz!!.getID(), tutorfiles, {
                callbackTutorFiles: List<HqTutorFile>?, s: String? ->
                if (callbackTutorFiles != null) {
                    for (tutor in callbackTutorFiles) {
                        FDocListView!!.AddDocument(tutor)
                    }
                }
                if (callbackTutorFiles == null && !TextUtils.isEmpty(s)) {
                    Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
                }
            })
        }
        private fun UploadLiveImage(imagefile: File) {
            var compressedfile: File = imagefile
            // The quality value comes from the "pref_picture_quality_o2ot" preference with "2" as
            // its default.
            val qbitmap = QhBitmapUtils.CompressImagByCustomQuality(
                    FEEOptionsProvider!!.GetSharedPreferenceValue("pref_picture_quality_o2ot", "2"),
                    BitmapFactory.decodeFile(imagefile.path))
            // If compression returns null, the original file is uploaded. Otherwise a copy with
            // the same file name is written to the app cache directory and uploaded instead.
            if (qbitmap != null) { //尝试将压缩后的文件保存到本地文件
                val tmpfile = File(cacheDir, QhFileUtils.getFileName(imagefile.path))
                // A cache file with the same name is reused and overwritten by saveBitmap, so two
                // images with the same file name share one cache file.
                if (!tmpfile.exists()) {
                    tmpfile.createNewFile()
                }
                QhBitmapUtils.saveBitmap(qbitmap, tmpfile.path)
                compressedfile = tmpfile
            }
            HqClassDataProvider.getInstance()!!.AddNewTutorImageFile(FClazz!!.getGuid(), compressedfile, { callbackGuids: List<HqTutorFile>?, s: String? ->
                if (callbackGuids != null) {
                    for (tutor in callbackGuids) {
                        FDocListView!!.AddDocument(tutor)
                    }
                }
                if (callbackGuids == null && !TextUtils.isEmpty(s)) {
                    Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
                }
            })
        }
        /**
         * Dispatches on the request codes started in this class: REQUEST_CODE_SELECT_FILES for the
         * file selector, 12 for the camera, 11 for the image picker. Anything other than RESULT_OK
         * is ignored, and super is always called afterwards.
         */
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            if (requestCode == REQUEST_CODE_SELECT_FILES) {
                if (resultCode == Activity.RESULT_OK) {
                    val guids = data!!.getSerializableExtra("result") as HashSet<HqFile>
                    UploadLiveDocument(guids)
                }
            } else if (requestCode == 12) {
                if (resultCode == Activity.RESULT_OK) {
                    // Uploads only when the camera actually wrote the file chosen in
                    // TryToTakeCamera.
                    if (FTakeCameraFile!!.exists()) {
                        UploadLiveImage(FTakeCameraFile!!)
                    }
                }
            } else if (requestCode == 11) {
                if (resultCode == Activity.RESULT_OK) {
                    val selectedImage = data!!.data!!
                    val filePath: Uri

                    if (selectedImage.toString().startsWith("content://")) {
                        filePath = Uri.parse(QhUriUtils.getFilePathFromUri(this, selectedImage))
                    } else {
                        filePath = if (selectedImage.scheme == "file") Uri.parse(selectedImage.path) else selectedImage
                    }
                    UploadLiveImage(File(filePath.toString()))
                }
            }

            super.onActivityResult(requestCode, resultCode, data)
        }

        /**
         * The first back press closes an open drawer; otherwise the exit dialog opens, so back
         * never closes the activity directly.
         */
        override fun onBackPressed() {
            if (FDrawerLayout!!.isDrawerOpen(Gravity.END)) {
                FDrawerLayout!!.closeDrawer(Gravity.END)
            } else {
                ConfirmToExit()
            }
        }

        /**
         * Request code for the RECORD_AUDIO request in CheckVoicePermission.
         */
        private val REQUEST_REQ_PERMISSION = 99
        override fun SetContentView() {
            setContentView(R.layout.activity_teacher_class_coach)
        }
        /**
         * Order matters: the intent extras must be read before HqClassDbManager.init and
         * InitControls, which both dereference FClazz and FSelf.
         */
        override fun SetupActivity() {
            super.SetupActivity()

            SetupActionbar(R.id.toolbar)

            FClazz = intent.getSerializableExtra("clazz") as HqClass
            FSelf = intent.getSerializableExtra("self") as HqUserBase

            HqClassDbManager.init(FSelf!!)
            InitControls()
            CheckVoicePermission()

            // The timer is given 30*1000 = 30000; each run calls RemindEndClass for this class. It
            // is stopped in onDestroy.
            timerTask = QhTimerTaskMgr(
                    object : QhTimerTaskMgr.IQhTimerTaskListener {
                        override fun executeTimerTask() {
                            HqRemindUtils.RemindEndClass(this@HqTeacherClassCoachActivity, FClazz!!)
                        }
                    },
                    30*1000)
            timerTask!!.start()

            StartEEOptionsService()
        }
        /**
         * The lookup is asynchronous; FEEOptionsProvider stays null until the callback delivers
         * the provider.
         */
        private fun StartEEOptionsService() {
            HqServiceManager.Instance!!.GetService(this, HqActions.HEQIA_EEOPTIONS_SERVICE,
                    IHqEEOptionsProvider::class.java as Type,
                    {
                        provider:IHqEEOptionsProvider ->
                        FEEOptionsProvider = provider
                    })
        }

        /**
         * Shows a three-way dialog. tv_exit saves the page count and strokes and asks the server
         * to finish the coach session. tv_back saves the same data, disconnects, sends an app
         * event, reports leaving the session, sets RESULT_OK and closes. tv_cancel closes the
         * dialog only.
         */
        private fun ConfirmToExit() {
            val view = LayoutInflater.from(this).inflate(R.layout.dialog_teacher_exit, null)
            val alertDialog = AlertDialog.Builder(this).create()
            alertDialog.setView(view, 80, 80, 80, 80)
            alertDialog.setCancelable(true)
            alertDialog.window!!.setBackgroundDrawableResource(R.color.transparent)
            alertDialog.setCanceledOnTouchOutside(true)
            alertDialog.window!!.setGravity(Gravity.CENTER)

            // Any dismissal reapplies the orientation layout, which in landscape restores the
            // immersive flags.
            alertDialog.setOnDismissListener { setCurrentConfig(resources.configuration) }

            view.findViewById<View>(R.id.tv_exit).setOnClickListener {
                SaveWhiteboardPageCount()
                SavePageLines(FTeacherCoachFragment!!.GetCurrentPage())
                // Unlike tv_back, this branch does not call setResult or finish here.
                finishCoach()
                alertDialog.dismiss()
            }

            view.findViewById<View>(R.id.tv_back).setOnClickListener {
                SaveWhiteboardPageCount()
                SavePageLines(FTeacherCoachFragment!!.GetCurrentPage())

                FTeacherCoachFragment!!.DisConnect()
                val subject = getString(R.string.class_is_quit)
                // The time is formatted with the pattern "HH时mm分" in the default time zone, so
                // 14:05 becomes "14时05分".
                val content = getString(
                        R.string.class_quit_info,
                        FClazz!!.getName(),
                        com.zenritec.ZodiacUtils.Companion.formatTime(System.currentTimeMillis(), SimpleDateFormat("HH时mm分"), java.util.TimeZone.getDefault()))
                HqAppEventUtils.SendAppEvent(subject, content, "")
                alertDialog.dismiss()

                // Leaving the session is reported before finish() is called, and its result
                // arrives through ConfirmToExitCallback.
                HqClassDataProvider.getInstance()!!.EnterOrExitCoach(FClazz!!.getID(), false, ConfirmToExitCallback)

                setResult(Activity.RESULT_OK)
                finish()
            }

            view.findViewById<View>(R.id.tv_cancel).setOnClickListener(ConfirmToExitDismissListener(alertDialog))
            alertDialog.show()
        }
        fun finishCoach() {
            HqClassDataProvider.getInstance()!!.FinishCoach(FClazz!!.getID(), HqTeacherClassCoachActivityFinishCoach1(this))
        }

        override fun onOptionsItemSelected(item: MenuItem?): Boolean {
            // The home arrow behaves like back: it closes an open drawer first, otherwise it opens
            // the exit dialog. Every item returns true and so counts as handled.
            when (item!!.itemId) {
                android.R.id.home -> {
                    if (FDrawerLayout!!.isDrawerOpen(Gravity.END)) {
                        FDrawerLayout!!.closeDrawer(Gravity.END)
                    } else {
                        ConfirmToExit()
                    }
                }
                else -> {
                }
            }

            return true
        }

        override fun onConfigurationChanged(newConfig: Configuration) {
            super.onConfigurationChanged(newConfig)
            setCurrentConfig(newConfig)
            // The background image is refreshed 200 ms later through the handler, not inline with
            // the configuration change.
            getFHandler().postDelayed({ FTeacherCoachFragment!!.RefreshBackImage() }, 200)
        }

        /**
         * Landscape shows the page-turn panels only while a document is open, hides the document
         * control and bottom bar, shows the live buttons and goes immersive. Portrait, and a null
         * configuration, do the reverse and show the document control only while a document is
         * open.
         */
        internal fun setCurrentConfig(newConfig: Configuration?) {
            if (newConfig != null && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                FPanelNextPage!!.visibility = if (FDocControlView!!.CurrDocument != null) View.VISIBLE else View.GONE
                FPanelPrevPage!!.visibility = if (FDocControlView!!.CurrDocument != null) View.VISIBLE else View.GONE
                FDocControlView!!.visibility = View.GONE
                setIsSystemUIVisible(false)
                setIsLiveClassBtnVisible(true)
                findViewById<View>(R.id.pnl_bottombar).setVisibility(View.GONE)
            } else {
                FDocControlView!!.visibility = if (FDocControlView!!.CurrDocument != null) View.VISIBLE else View.GONE
                FPanelNextPage!!.visibility = View.GONE
                FPanelPrevPage!!.visibility = View.GONE
                setIsSystemUIVisible(true)
                setIsLiveClassBtnVisible(false)
                findViewById<View>(R.id.pnl_bottombar).setVisibility(View.VISIBLE)
            }
        }

        private fun setIsSystemUIVisible(visible: Boolean) {
            val mDecorView = window.decorView
            if (visible) {
                mDecorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            } else {
                // Sticky immersive mode hides the status and navigation bars; a swipe shows them
                // briefly and they hide again.
                mDecorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or

                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or

                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or

                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or // hide nav bar

                        View.SYSTEM_UI_FLAG_FULLSCREEN or // hide status bar

                        View.SYSTEM_UI_FLAG_IMMERSIVE or

                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
        }

        private fun setIsLiveClassBtnVisible(visible: Boolean) {
                findViewById<View>(R.id.livebtns).setVisibility(if (visible) View.VISIBLE else View.GONE)
        }

        /**
         * Reapplies the layout for the current orientation and reconnects. The microphone is
         * reopened only if onStop closed it; remote audio is reopened whenever it is muted.
         */
        override fun onResume() {
            val config = resources
            setCurrentConfig(config.configuration)

            if (FTeacherCoachFragment != null) {
                ConnectLiveServer()
                if (FTeacherCoachFragment!!.IsVoiceInited()) {
                    if (FMinimizeOnVoice) {
                        if (FTeacherCoachFragment!!.IsLocalVoiceMute()) {
                            FTeacherCoachFragment!!.OpenVoice()
                            FMinimizeOnVoice = false
                        }
                    }

                    if (FTeacherCoachFragment!!.IsRemoteVoiceMute()) {
                        FTeacherCoachFragment!!.OpenRemoteVoice()
                    }
                }
            }

            super.onResume()
        }
        override fun onPause() {
            super.onPause()

        }
        override fun onDestroy() {
            // The fragment and the reminder timer are stopped before super.onDestroy.
            if (FTeacherCoachFragment != null) {
                FTeacherCoachFragment!!.stop()
            }

            timerTask?.stopNow()

            super.onDestroy()
        }

        /**
         * Acts only when QhRunningUtils reports the app in the background. The local microphone is
         * closed, and FMinimizeOnVoice set, only if it was open; remote audio is always closed.
         */
        override fun onStop() {
            super.onStop()

            if (QhRunningUtils.isAppRunInBackground(this) && FTeacherCoachFragment != null) {
                if (!FTeacherCoachFragment!!.IsLocalVoiceMute()) {
                    FTeacherCoachFragment!!.CloseVoice()
                    FMinimizeOnVoice = true
                }
                FTeacherCoachFragment!!.CloseRemoteVoice()
            }
        }
    }
