/*
 * Runs the teacher's screen of a live class. The screen holds a live-class fragment for the board
 * and page socket, a drawer listing the class documents, a document control view, a chat marquee
 * and a pen picker. SetContentView reads the class and user from the intent. SetupActivity then
 * opens the page-lines database, builds the controls, wires the fragment's events, applies the
 * orientation layout and starts a reminder timer. onResume connects to the live server, fetching
 * the room first when needed, and the connection starts or resumes the class. Strokes are stored
 * per document page, and the whiteboard page count per class.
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
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.talrara.ble.IHqBleListener
import com.talrara.ble.base.HqBaseBleDrawActivity
import com.talrara.ble.core.QhNoteDevice
import com.talrara.ble.core.QhOptions
import com.talrara.classroom.classes.HqClassPageLines
import com.talrara.classroom.classes.HqClassStatus
import com.talrara.classroom.classes.HqLive
import com.talrara.classroom.classes.HqLiveDataProvider
import com.talrara.classroom.classes.HqLiveRoom
import com.talrara.classroom.db.HqClassDbManager
import com.talrara.classroom.utils.HqAppEventUtils
import com.talrara.classroom.utils.HqRemindUtils
import com.talrara.drawingbase.HqMarqueeView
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
import com.zenritec.ZodiacUtils
import io.github.yavski.fabspeeddial.FabSpeedDial
import java.io.File
import java.lang.reflect.Type
import java.text.SimpleDateFormat

/**
 * Teacher side of a live class, the counterpart of HqStudentClassLiveActivity. It needs the "live"
 * and "self" extras. Its handlers are the classes named after their jobs (ToolButtonClickHandler,
 * DocumentOpenHandler, TeacherPageHandler, ClassFinishHandler, ...).
 */
class HqTeacherClassLiveActivity : HqBaseBleDrawActivity() {
    /**
     * Created in InitControls with the user and the class guid. Most handlers dereference it with
     * !!, so they rely on SetupActivity having run.
     */
    var FTeacherLiveFragment: HqTeacherLiveClassFragment? = null               // 直播教室的Fragment
    /**
     * Set from the "live" extra in SetContentView. Its guid keys every server call, the stored
     * strokes and the page-count option.
     */
    var FTheClass: HqLive? = null                                              // 当前直播课
    private var FSelf: HqUserBase? = null                                      // 自己
    /**
     * Null until AttendLivingByGuid returns a result; once it is set, reconnects skip that lookup.
     */
    var FLiveRoom: HqLiveRoom? = null                                          // 直播间信息
    var FPenPopupWin: HqPenSelectView? = null
    var FIsPopupWinTouchOut = false
    var FDrawerLayout: DrawerLayout? = null
    var FDocListView: HqLiveDocListView? = null
    var FDocControlView: HqTutorFileControlView? = null
    var FLabel_ConnectStatus: TextView? = null                                 // 连接状态显示
    var FLabel_Student: TextView? = null
    var FPnl_Marque: LinearLayout? = null                                      // 聊天信息面板
    var FMarqueeView: HqMarqueeView? = null                                    // 展示跑动的文字信息
    var FImg_Mute: ImageView? = null
    var FImg_Chat_Switch: ImageView? = null
    var FBtn_Chat_Switch: ImageView? = null
    /**
     * The last value passed to setCurrentConfig. RefreshMaquePosition reads it, and null is
     * treated as portrait.
     */
    var CurrentConfig: Configuration? = null
    /**
     * Made lazily by getBleListener and then reused, so every call returns the same instance.
     */
    private var bleListener: IHqBleListener.Stub? = null
    /**
     * Started at the end of SetupActivity and stopped in onDestroy.
     */
    private var timerTask: QhTimerTaskMgr? = null
    /**
     * Null until the options service answers StartEEOptionsService.
     */
    private var FEEOptionsProvider: IHqEEOptionsProvider? = null
    private val REQ_CAMERA_PERMISSION = 5550
    private val REQUEST_CODE_SELECT_FILES = 8881
    /**
     * Set before the camera is launched. onActivityResult reads it back for request code 12, so it
     * must keep its value until then.
     */
    private var FTakeCameraFile: File? = null

    /**
     * Request code 11 is handled in onActivityResult as a gallery pick.
     */
    private val TryToChooseImage = {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_PICK
        startActivityForResult(intent, 11)
    }

    /**
     * The result for request code 12 carries no path: the camera writes to FTakeCameraFile. Without
     * the permission only the permission is asked for.
     */
    private val TryToTakeCamera: (File) -> Unit = {
        FTakeCameraFile = it
        if (packageManager.checkPermission(Manifest.permission.CAMERA, packageName) == PackageManager.PERMISSION_GRANTED) {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // Without external storage no EXTRA_OUTPUT is set, so FTakeCameraFile is not written
            // and the exists check in onActivityResult skips the upload.
            if (QhDiskUtils.hasSdcard()) {
                val uri = QhFileProviderUtils.GetUriForFileByFileProvider(this, it)
                // The FileProvider URI is granted for writing to every camera that can take it.
                for (resolveInfo in packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                    grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                }
                // The camera writes the full image to this URI, not into the result intent.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            }
            startActivityForResult(intent, 12)
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQ_CAMERA_PERMISSION)
        }
    }

    /**
     * Each callback that touches views is posted to the UI thread.
     */
    inner class BleListener : QhBleListener() {
        /**
         * Gives code that holds only the listener a way back to the activity.
         */
        val activity: HqTeacherClassLiveActivity
            get() = this@HqTeacherClassLiveActivity

        override fun OnStateChanged(state: Int) {
            // Only the connected and disconnected states are acted on; every other state is
            // ignored.
            if (state == QhNoteDevice.QhNoteBoardState.STATE_CONNECTED.ordinal) {
                runOnUiThread(BleConnectedRunnable(this))
            } else if (state == QhNoteDevice.QhNoteBoardState.STATE_DISCONNECTED.ordinal) {
                runOnUiThread(BleDisconnectedRunnable(this))
            }
        }

        override fun OnDataReceived(data: String, color: Int) {
            runOnUiThread(OnDataReceivedRunnable(this, data, color))
        }

        override fun OnPenAction(action: Int) {
            // A pen-down switches drawing to the pen; the pen popup then offers to switch back.
            if (action == QhNoteDevice.QhNotePenAction.Down.ordinal) {
                getFHandler().post(PenPopupDisconnectRunnable(this))
                FTeacherLiveFragment!!.setDrawMode(QhDrawType.BlueToothPen)
            }
            // Runs on the listener's thread for every action, not only pen-down. The int is used
            // as an index into QhNotePenAction.values(), so it must be a valid ordinal.
            FTeacherLiveFragment!!.OnPenAction(QhNoteDevice.QhNotePenAction.values()[action])
        }
    }

    // 处理函数
    // ---------------------------------------------------------------------------------------------
    private fun ConnectLiveServer() {
        // Built before the branch, so the direct path and the async callback run the same action.
        val connectToLiveClass = ConnectToLiveClassAction(this)
        if (FLiveRoom != null) {
            // When the room is already known the server is reached directly, e.g. on every
            // reconnect after the first lookup.
            connectToLiveClass()
        } else {
            // The room and the class's documents come with AttendLivingByGuid. A null result
            // leaves the page unconnected; tapping the status label tries again.
            HqLiveDataProvider.Instance!!.AttendLivingByGuid(FTheClass!!.guid) { result, _ ->
                if (result != null) {
                    if (result.fileList != null) {
                        // The document list is a view, so it is filled on the UI thread.
                        runOnUiThread { FDocListView!!.AddFiles(result.fileList!!) }
                    }
                    // Stored before connecting, so later attempts take the direct path.
                    FLiveRoom = result.serverInfo
                    connectToLiveClass()
                }
            }
        }
    }

    /**
     * Called once the page socket is connected (ShowDocControlRunnable); the server is then told
     * the live was entered.
     */
    internal fun startLive() {
        // A class still Ready is begun. Any other status resumes the class, e.g. after the page
        // socket reconnects.
        if (FTeacherLiveFragment!!.ClassStatus == HqTeacherLiveClassFragment.HqClassStatus.Ready) {
            FTeacherLiveFragment!!.BeginClass()
        } else {
            FTeacherLiveFragment!!.Resume()
        }
        // The local status changes at once, before the server answers EnterOrExitLive.
        FTheClass!!.status = HqClassStatus.InProcess
        HqLiveDataProvider.Instance!!.EnterOrExitLive(FTheClass!!.guid, true, LiveStartCallback)
    }

    /**
     * The documents the live got join the document list; a refusal shows its message.
     */
    private val AddedFilesHandler: (List<HqTutorFile>?, String?) -> Unit = { files, s ->
        if (files != null) {
            // Each returned document is appended to the drawer list.
            for (file in files) {
                FDocListView!!.AddDocument(file)
            }
        }
        if (files == null && !TextUtils.isEmpty(s)) {
            // A message is shown only when no list came back; alongside a list, the message is
            // ignored.
            Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
        }
    }

    private fun UploadLiveDocument(guids: HashSet<HqFile>) {
        // The files' ids are joined with ", ", e.g. "12, 13".
        val livefiles = guids.joinToString { "${it.id}" }
        // The server's answer, the added documents or a refusal text, goes to AddedFilesHandler.
        HqLiveDataProvider.Instance!!.AddNewLiveFile(FTheClass!!.guid, livefiles, AddedFilesHandler)
    }

    /**
     * Needs FEEOptionsProvider, which StartEEOptionsService fills. A compressed copy in the app
     * cache directory is uploaded when compression succeeds, else the file itself.
     */
    private fun UploadLiveImage(imagefile: File) {
        var compressedfile: File = imagefile
        // The quality is read from the shared preference, with "2" as its default. A null bitmap
        // from decoding or compressing means the original file is uploaded.
        val qbitmap = QhBitmapUtils.CompressImagByCustomQuality(
                FEEOptionsProvider!!.GetSharedPreferenceValue("pref_picture_quality_o2ot", "2"),
                BitmapFactory.decodeFile(imagefile.path))
        if (qbitmap != null) {
            // The copy takes the source's file name, so a later image with the same name
            // overwrites it in the cache.
            val tmpfile = File(cacheDir, QhFileUtils.getFileName(imagefile.path))
            if (!tmpfile.exists()) {
                tmpfile.createNewFile()
            }
            QhBitmapUtils.saveBitmap(qbitmap, tmpfile.path)
            compressedfile = tmpfile
        }
        // The result of the upload reaches the document list through AddedFilesHandler, like the
        // net-disk path.
        HqLiveDataProvider.Instance!!.AddNewLiveImageFile(FTheClass!!.guid, compressedfile, AddedFilesHandler)
    }

    private fun StartEEOptionsService() {
        // The provider comes back through the callback, so FEEOptionsProvider stays null until it
        // answers.
        HqServiceManager.Instance!!.GetService(this, HqActions.HEQIA_EEOPTIONS_SERVICE,
                IHqEEOptionsProvider::class.java as Type) { provider: IHqEEOptionsProvider ->
            FEEOptionsProvider = provider
        }
    }

    internal fun OpenDoc(file: HqTutorFile) {
        // Setting CurrDocument before making the view visible means it shows the chosen document
        // straight away.
        FDocControlView!!.CurrDocument = file
        FDocControlView!!.visibility = View.VISIBLE
        // Closing the drawer uncovers the board with the document on it.
        FDrawerLayout!!.closeDrawer(Gravity.END)
    }

    /**
     * Strokes are kept per class guid, document id and page index; nothing is saved without an
     * open document.
     */
    internal fun SavePageLines(page: QhNotePage?) {
        if (FDocControlView!!.CurrDocument != null) {
            val pagelines = HqClassPageLines()
            pagelines.classGuid = FTheClass!!.guid
            pagelines.tutorFileId = FDocControlView!!.CurrDocument!!.ID
            // CurrPage is read when the call runs, so strokes are saved under whatever page is
            // current at that moment.
            pagelines.pageIndex = FDocControlView!!.CurrDocument!!.CurrPage
            // When page is null, null is passed on as the line list.
            pagelines.setLines(page?.getLines())
            // Saved under the class guid, document ID and page index set above.
            HqClassDbManager.getInstance()!!.SavePageLines(pagelines)
        }
    }

    internal fun LoadPageLines() {
        // Needs an open document, because CurrDocument is dereferenced. The loaded lines go to
        // LoadPageLinesHandler.
        HqClassDbManager.getInstance()!!.LoadPageLines(FTheClass!!.guid,
                FDocControlView!!.CurrDocument!!.ID,
                FDocControlView!!.CurrDocument!!.CurrPage, LoadPageLinesHandler(this))
    }

    internal fun GetWhiteboardPageCount(): Int {
        // The key is per class, e.g. guid "g1" gives "teacher_live_g1". A class with no saved
        // count reads 1.
        return QhOptions.getInstance(this).GetParam("teacher_live_${FTheClass!!.guid}", 1) as Int
    }

    private fun SaveWhiteboardPageCount() {
        // Stores the whiteboard's current page count so that GetWhiteboardPageCount returns it
        // when the class is opened again.
        QhOptions.getInstance(this).SetParam("teacher_live_${FTheClass!!.guid}", FDocListView!!.GetWhiteboard().PageCount)
    }

    /**
     * "Exit" finishes the live class on the server (ClassFinishHandler); "back" only leaves it.
     */
    private fun ConfirmToExit() {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_teacher_exit, null)
        val alertDialog = AlertDialog.Builder(this).create()
        // The dialog view gets 80 px of spacing on each side.
        alertDialog.setView(view, 80, 80, 80, 80)
        alertDialog.setCanceledOnTouchOutside(true)
        // Any dismissal, including the ones done by the buttons, applies the layout for the
        // current orientation again.
        alertDialog.setOnDismissListener { setCurrentConfig(resources.configuration) }
        view.findViewById<View>(R.id.tv_exit).setOnClickListener {
            // Both ways out save the page count and the current page's strokes before anything
            // else.
            SaveWhiteboardPageCount()
            SavePageLines(FTeacherLiveFragment!!.GetCurrentPage())
            // The finish call's answer goes to ClassFinishHandler, and the dialog closes right
            // after the request is sent.
            HqLiveDataProvider.Instance!!.FinishLive(FTheClass!!.guid, ClassFinishHandler(this))
            alertDialog.dismiss()
        }
        view.findViewById<View>(R.id.tv_back).setOnClickListener {
            SaveWhiteboardPageCount()
            SavePageLines(FTeacherLiveFragment!!.GetCurrentPage())
            // Only the page socket is dropped. The server is told the teacher exited the live, not
            // that the class finished.
            FTeacherLiveFragment!!.DisConnect()
            // Sends an app event with the class name and the local time in hours and minutes, e.g.
            // "14时05分".
            HqAppEventUtils.SendAppEvent(getString(R.string.class_is_quit),
                    getString(R.string.class_quit_info, FTheClass!!.name,
                            ZodiacUtils.Companion.formatTime(System.currentTimeMillis(), SimpleDateFormat("HH时mm分"), java.util.TimeZone.getDefault())),
                    "")
            alertDialog.dismiss()
            // Exit is reported without waiting for the answer, and the screen finishes with
            // RESULT_OK.
            HqLiveDataProvider.Instance!!.EnterOrExitLive(FTheClass!!.guid, false, ExitCoachLogger)
            setResult(Activity.RESULT_OK)
            finish()
        }
        view.findViewById<View>(R.id.tv_cancel).setOnClickListener { alertDialog.dismiss() }
        alertDialog.show()
    }
    // ---------------------------------------------------------------------------------------------

    // 初始化函数
    // ---------------------------------------------------------------------------------------------
    private fun InitControls() {
        FDrawerLayout = findViewById(R.id.drawlayout)
        // Locked closed, so a swipe cannot open it and it opens only from code.
        FDrawerLayout!!.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        FTeacherLiveFragment = HqTeacherLiveClassFragment(FSelf!!, FTheClass!!.guid)
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        // The fragment replaces whatever is in frag_liveclass; commit runs asynchronously.
        fragmentTransaction.replace(R.id.frag_liveclass, FTeacherLiveFragment!!)
        fragmentTransaction.commit()

        FDocListView = findViewById(R.id.tutor_doclist)
        FDocControlView = findViewById(R.id.classinfo)
        // Hidden until a document is opened.
        FDocControlView!!.visibility = View.GONE
        FLabel_ConnectStatus = findViewById(R.id.connect_status)
        // Tapping the status label retries the connection.
        FLabel_ConnectStatus!!.setOnClickListener { ConnectLiveServer() }
        FLabel_Student = findViewById(R.id.label_studentname)
        findViewById<TextView>(R.id.label_classname).text = FTheClass!!.name
        FPnl_Marque = findViewById(R.id.pnl_marque)
        FMarqueeView = findViewById(R.id.view_marque)
        FImg_Mute = findViewById(R.id.iv_mute)
        FImg_Chat_Switch = findViewById(R.id.iv_chat_switch)
        FBtn_Chat_Switch = findViewById(R.id.btn_chat_switch)

        // Picking a document in the drawer goes through DocumentOpenHandler.
        FDocListView!!.OnDocumentSelected = DocumentOpenHandler(this)
        FDocControlView!!.OnDocumentPageChanged = TeacherPageHandler(this)
        // The control view asks for the current page's strokes to be saved, e.g. before it changes
        // page.
        FDocControlView!!.OnSavePagelines = { SavePageLines(FTeacherLiveFragment!!.GetCurrentPage()) }

        FPenPopupWin = HqPenSelectView(this)
        // The popup starts from the fragment's current pen color and size.
        FPenPopupWin!!.setColorImageStatus(FTeacherLiveFragment!!.PenColor)
        FPenPopupWin!!.setSizeImageStatus(FTeacherLiveFragment!!.PenSize)
        FPenPopupWin!!.OnColorSelected = { color ->
            FTeacherLiveFragment!!.PenColor = color
            findViewById<ImageView>(R.id.btn_selpen).setColorFilter(color, PorterDuff.Mode.SRC_IN)
        }
        FPenPopupWin!!.OnSizeSelected = { size -> FTeacherLiveFragment!!.PenSize = size }
        // Disconnect in the popup sends drawing back to touch input.
        FPenPopupWin!!.OnDisconnectClicked = { FTeacherLiveFragment!!.setDrawMode(QhDrawType.TouchPen) }
        FPenPopupWin!!.setTouchInterceptor(PenPopupTouchListener(this))

        findViewById<FabSpeedDial>(R.id.btn_add).setMenuListener(object : FabSpeedDial.MenuListener {
            // Returning true lets the menu open without changes.
            override fun onPrepareMenu(menu: NavigationMenu?): Boolean = true

            override fun onMenuClosed() {
            }

            override fun onMenuItemSelected(menuItem: MenuItem?): Boolean {
                when (menuItem!!.itemId) {
                    R.id.menu_add_takephoto -> {
                        // Photos go to a "temp" folder at the external storage root.
                        val pathName = File(Environment.getExternalStorageDirectory(), "temp")
                        if (!pathName.exists())
                            pathName.mkdirs()
                        // Named by the current time to the second, like yyyyMMddHHmmss_temp.jpg,
                        // so two photos in the same second share a name.
                        TryToTakeCamera(File(pathName, QhDateUtils.GetCurrentTime("yyyyMMddHHmmss") + "_temp" + ".jpg"))
                    }
                    R.id.menu_add_image -> TryToChooseImage()
                    R.id.menu_add_netdisk -> {
                        // The result comes back through onActivityResult with REQUEST_CODE_SELECT_FILES.
                        HqBaseActivityLauncher.ShowSelectFilesActivity(this@HqTeacherClassLiveActivity,
                                "abcd",
                                "*.png;*.jpg;*.jpeg;*.ppt;*.doc;*.docx;*.pptx;*.xls;*.xlsx;*.pdf;",
                                3,
                                REQUEST_CODE_SELECT_FILES)
                    }
                }
                // Every item counts as handled, unknown ids included.
                return true
            }
        })

        // The portrait tool buttons and their landscape twins share one handler.
        val toolBtnClickHandler: (View) -> Unit = ToolButtonClickHandler(this)
        // Only direct children of the three containers get the handler; nested views do not.
        for (id in intArrayOf(R.id.toolbar_btns, R.id.livebtns, R.id.pnl_bottombar)) {
            val container = findViewById<ViewGroup>(id)
            for (i in 0 until container.childCount) {
                container.getChildAt(i).setOnClickListener(toolBtnClickHandler)
            }
        }
    }

    private fun InitEvents() {
        val fragment = FTeacherLiveFragment!!
        // The live fragment's teacher Id is the user name and its Name the nickname.
        fragment.OnNeedTeacherInfo = {
            QhTeacher().apply {
                setGroup("group1")
                Id = FSelf!!.Name
                Name = FSelf!!.NickName
            }
        }
        // Connect, disconnect and student-list events go to these action classes, which update the
        // labels and panels.
        fragment.OnConnected = ShowDocControlAction(this)
        fragment.OnDisconnected = DisconnectedStatusAction(this)
        fragment.OnGetStudentInfo = StudentListAction(this)
        // Messages may arrive off the UI thread, so the view work is posted to it.
        fragment.OnTextMsgReceived = { msg ->
            runOnUiThread {
                // Messages that arrive while the chat panel is hidden are dropped.
                if (FPnl_Marque!!.isShown) {
                    // Each message is appended as "from: text", and scrolling restarts.
                    FMarqueeView!!.appendText(msg.from + ": " + msg.textMsg)
                    FMarqueeView!!.startScroll()
                }
            }
        }
        // A page pushed from elsewhere replaces the open document; its strokes are saved first.
        fragment.OnReceivedRemotePage = {
            FDocControlView!!.visibility = View.GONE
            if (FDocControlView!!.CurrDocument != null) {
                SavePageLines(fragment.GetCurrentPage())
                // Clearing the document makes later page-line saves skip until a document is
                // opened again.
                FDocControlView!!.CurrDocument = null
            }
        }
    }
    // ---------------------------------------------------------------------------------------------

    // 动画函数
    // ---------------------------------------------------------------------------------------------
    internal fun animateClose(layout: LinearLayout, end: (() -> Unit)? = null) {
        // The height runs from its current value to 0.
        val animator = HqAnimationUtils.createDropAnimator(layout, layout.height, 0)
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                // GONE is set only when the animation ends, so the shrink stays visible; end runs
                // after that.
                layout.visibility = View.GONE
                end?.invoke()
            }
        })
        animator.start()
    }

    internal fun animateOpen(layout: LinearLayout) {
        layout.visibility = View.VISIBLE
        // Measured without limits to get its full height, since a GONE layout has no size yet.
        layout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        // Grows from 0 to the measured height.
        HqAnimationUtils.createDropAnimator(layout, 0, layout.measuredHeight).start()
    }

    /**
     * The chat panel lies over the board: at its top in portrait, at its bottom in landscape.
     */
    internal fun RefreshMaquePosition() {
        val lp = FPnl_Marque!!.layoutParams as FrameLayout.LayoutParams
        // In landscape the panel sits at the bottom, because the live buttons take the top.
        lp.gravity = if (CurrentConfig?.orientation == Configuration.ORIENTATION_LANDSCAPE) Gravity.BOTTOM else Gravity.TOP
        // Assigning the params again triggers a new layout.
        FPnl_Marque!!.layoutParams = lp
    }
    // ---------------------------------------------------------------------------------------------

    // 横竖屏变换函数
    // ---------------------------------------------------------------------------------------------
    /**
     * Landscape hides the bottom bar and shows the live buttons in full screen; anything else,
     * null included, gets the portrait layout.
     */
    internal fun setCurrentConfig(config: Configuration?) {
        CurrentConfig = config
        // A null config counts as portrait.
        val landscape = config != null && config.orientation == Configuration.ORIENTATION_LANDSCAPE
        findViewById<View>(R.id.pnl_bottombar).visibility = if (landscape) View.GONE else View.VISIBLE
        findViewById<View>(R.id.livebtns).visibility = if (landscape) View.VISIBLE else View.GONE
        // Landscape hides the status and navigation bars in sticky immersive mode; other
        // orientations clear every flag.
        window.decorView.systemUiVisibility = if (landscape) (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) else View.SYSTEM_UI_FLAG_VISIBLE
        // The chat panel follows the new orientation.
        RefreshMaquePosition()
    }
    // ---------------------------------------------------------------------------------------------

    override fun getBleListener(): IHqBleListener.Stub {
        if (bleListener == null) {
            bleListener = BleListener()
        }
        // Always non-null here, because it was just created if it was missing.
        return bleListener!!
    }

    /**
     * The screen stays on only while the pen is connected; on disconnect drawing falls back to
     * touch.
     */
    public override fun onBleConnectChanged(connected: Boolean) {
        val icon = if (connected) R.drawable.ic_bluetooth_connected_24dp else R.drawable.ic_bluetooth_24dp
        findViewById<ImageView>(R.id.iv_ble_connect).setImageResource(icon)
        findViewById<ImageView>(R.id.btn_bluetooth).setImageResource(icon)
        if (connected) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // The popup's disconnect option is hidden, since there is no pen left to switch away
            // from.
            FPenPopupWin!!.setDisconnectVisibility(View.GONE)
            // Drawing falls back to touch.
            FTeacherLiveFragment!!.setDrawMode(QhDrawType.TouchPen)
        }
    }

    override fun SetContentView() {
        setContentView(R.layout.activity_teacher_class_live)

        // Both extras are required; InitControls reads them.
        FTheClass = intent.getSerializableExtra("live") as HqLive
        // Casting a missing extra fails here, before any control is built.
        FSelf = intent.getSerializableExtra("self") as HqUserBase
    }

    override fun SetupActivity() {
        // Base setup runs first, and then this screen's own setup.
        super.SetupActivity()

        SetupActionbar(R.id.toolbar)

        HqAppEventUtils.init(intent.getStringExtra("appidentify") ?: "")
        // The page lines database is opened for this user before the handlers that use it.
        HqClassDbManager.init(FSelf!!)

        // Order matters. InitEvents uses the fragment that InitControls creates, and
        // setCurrentConfig needs the panels found there.
        InitControls()
        InitEvents()
        setCurrentConfig(resources.configuration)

        // 定时提醒下课
        timerTask = QhTimerTaskMgr(object : QhTimerTaskMgr.IQhTimerTaskListener {
            override fun executeTimerTask() {
                HqRemindUtils.RemindEndClass(this@HqTeacherClassLiveActivity, FTheClass!!)
            }
        }, 30 * 1000)
        timerTask!!.start()

        // Started last; FEEOptionsProvider is filled only when the service answers.
        StartEEOptionsService()
    }

    /**
     * Request codes: REQUEST_CODE_SELECT_FILES for net-disk files, 12 for the camera, 11 for the
     * gallery.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_SELECT_FILES) {
            if (resultCode == Activity.RESULT_OK) {
                // The file picker returns a HashSet of HqFile under "result".
                UploadLiveDocument(data!!.getSerializableExtra("result") as HashSet<HqFile>)
            }
        } else if (requestCode == 12) {
            // The file exists only if the camera wrote it.
            if (resultCode == Activity.RESULT_OK && FTakeCameraFile!!.exists()) {
                UploadLiveImage(FTakeCameraFile!!)
            }
        } else if (requestCode == 11) {
            if (resultCode == Activity.RESULT_OK) {
                val selectedImage = data!!.data!!
                val filePath = if (selectedImage.toString().startsWith("content://")) {
                    Uri.parse(QhUriUtils.getFilePathFromUri(this, selectedImage))
                } else {
                    if (selectedImage.scheme == "file") Uri.parse(selectedImage.path) else selectedImage
                }
                UploadLiveImage(File(filePath.toString()))
            }
        }
        // The base class still sees every result, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // When the drawer is open, back closes it first; only the next back asks to exit.
        if (FDrawerLayout!!.isDrawerOpen(Gravity.END)) {
            FDrawerLayout!!.closeDrawer(Gravity.END)
        } else {
            ConfirmToExit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            // The toolbar's up button behaves like back, so it closes the drawer or asks to exit.
            android.R.id.home -> onBackPressed()
        }
        // Every item counts as handled.
        return true
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The layout switches for the new orientation at once.
        setCurrentConfig(newConfig)
        // The board's background image is refreshed 200 ms later, after the new layout has been
        // applied.
        getFHandler().postDelayed({ FTeacherLiveFragment!!.RefreshBackImage() }, 200)
    }

    override fun onResume() {
        super.onResume()
        // Connects on the first resume and reconnects when the connection was lost meanwhile.
        if (FTeacherLiveFragment != null && FLabel_ConnectStatus!!.visibility == View.VISIBLE) {
            ConnectLiveServer()
        }
    }

    override fun onDestroy() {
        // Stops the live fragment and the reminder timer before the base teardown.
        FTeacherLiveFragment?.stop()
        timerTask?.stopNow()
        super.onDestroy()
    }
}
