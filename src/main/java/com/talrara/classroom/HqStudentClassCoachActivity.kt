/*
 * Runs a student's live tutoring class screen: it reads the class and user from the launching
 * intent and places a HqStudentLiveClassFragment in frag_liveclass. Toolbar clicks, drawer
 * document events, pen events from the BleListener and uploads are all passed to that fragment, to
 * FDocControlView or to FDocListView. Photos and gallery images are compressed before upload, and
 * files picked from the net disk are sent by id. Each uploaded file that comes back is added to
 * the document list. The lifecycle methods reconnect the live server on resume and mute voice when
 * the app goes to the background, restoring it later through FMinimizeOnVoice. Orientation changes
 * switch between a portrait layout with a bottom bar and an immersive landscape layout.
 */
package com.talrara.classroom

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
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
import com.talrara.classroom.classes.HqCoachParams
import com.talrara.classroom.classes.HqCoachRoom
import com.talrara.classroom.db.HqClassDbManager
import com.talrara.classroom.utils.HqAppEventUtils
import com.talrara.classroom.utils.HqRemindUtils
import com.talrara.classroom.utils.HqScoreDialogUtils
import com.talrara.drawingbase.HqPenSelectView
import com.talrara.drawingbase.utils.HqAnimationUtils
import com.talrara.heqia.HqActions
import com.talrara.heqia.HqServiceManager
import com.talrara.heqia.base.HqFile
import com.talrara.heqia.base.HqUserBase
import com.talrara.heqia.base.IHqEEOptionsProvider
import com.talrara.heqia.utils.HqBaseActivityLauncher
import com.talrara.microclasslive.HqStudentLiveClassFragment
import com.talrara.microclasslive.classes.QhStudent
import com.talrara.microclasslive.controls.HqLiveDocListView
import com.talrara.microclasslive.controls.HqTutorFile
import com.talrara.microclasslive.controls.HqTutorFileControlView
import com.melnoto.drawingutils.QhBitmapUtils
import com.melnoto.fileutils.QhDateUtils
import com.melnoto.fileutils.QhFileUtils
import com.melnoto.fileutils.QhUriUtils
import com.melnoto.qhnote.Base.QhBleListener
import com.melnoto.qhnote.Bean.QhNoteLine
import com.melnoto.qhnote.Control.QhDrawType
import com.melnoto.qhnote.Utils.QhDiskUtils
import com.melnoto.qhnote.Utils.QhFileProviderUtils
import com.melnoto.runtime.util.QhTimerTaskMgr
import com.melnoto.verifyutils.QhPermissionUtils
import com.melnoto.verifyutils.QhRunningUtils

import io.github.yavski.fabspeeddial.FabSpeedDial

import java.io.File
import java.util.HashSet

class HqStudentClassCoachActivity : HqBaseBleDrawActivity() {
    /**
     * Set in SetContentView from the "clazz" extra. Most methods dereference it with !!, so the
     * activity cannot work without it.
     */
    public var FClazz: HqClass? = null;
    /**
     * Stays null until GetInfosByCoachID returns a result. Once it is set, ConnectLiveServer skips
     * the query and connects straight away.
     */
    public var FCoachRoom: HqCoachRoom? = null;

    private var FDrawerLayout: DrawerLayout? = null;
    /**
     * Its CurrDocument decides whether this view and the landscape page panels are shown.
     * SavePageLines and LoadPageLines also use it to build their storage key.
     */
    public var FDocControlView: HqTutorFileControlView? = null;
    private var FDocListView: HqLiveDocListView? = null;
    private var TTxt_Class: TextView? = null;
    /**
     * Request code passed with the camera permission request in TryToTakeCamera.
     */
    private val REQ_CAMERA_PERMISSION = 5550;
    /**
     * Request code passed with the audio record permission request in CheckVoicePermission.
     */
    private val REQUEST_REQ_PERMISSION = 99;
    /**
     * Request code for the net disk file picker. onActivityResult matches it and then calls
     * UploadLiveDocument. Camera capture and gallery picking use the literal codes 12 and 11
     * instead.
     */
    private val REQUEST_CODE_SELECT_FILES: Int = 8881;

    /**
     * Set from the "self" extra. It supplies the database owner in SetupActivity and the student
     * identity in InitEvents.
     */
    public var FSelf: HqUserBase? = null;
    public var FStudentLiveFragment: HqStudentLiveClassFragment? = null;

    private var FtoolbarOnListen: LinearLayout? = null;
    private var FtoolbarOnWrite: LinearLayout? = null;
    private var FBtn_Request_Write: ImageView? = null;
    private var FBtn_Request_Listen: ImageView? = null;

    private var FBtnSelPen: ImageView? = null;
    public var FPenPopupWin: HqPenSelectView? = null;
    /**
     * While this is true, a click on the pen button does not open FPenPopupWin.
     */
    public var FIsPopupWinTouchOut: Boolean = false;
    // Long-press state of the pen, reset on every pen-down.
    private var FIsLongDown = false
    private var FLongDownX = -1
    private var FLongDownY = -1

    public var FTxt_Time: TextView? = null;
    private var FPnl_Time_Tip: LinearLayout? = null;
    private var FImg_Time_Arrow: ImageView? = null;

    private var FPnl_BottomBar: LinearLayout? = null;

    /**
     * The previous and next page panels are visible only in landscape while a document is open.
     * setCurrentConfig sets them; in portrait they are always GONE.
     */
    private var FPanelNextPage: View? = null;
    private var FPanelPrevPage: View? = null;

    //连接
    private var FPnl_Ble: LinearLayout? = null;
    private var FImag_Ble: ImageView? = null;
    private var FTxt_Ble: TextView? = null;
    var FLabel_ConnectStatus: TextView? = null;

    //静音
    private var FPnl_BottomBar_Mute: LinearLayout? = null;
    private var FImag_BottomBar_Mute: ImageView? = null;

    private var FImg_ListenBar_Mute: ImageView? = null;
    private var FImg_WriteBar_Ble: ImageView? = null;
    private var FImg_WriteBar_Mute: ImageView? = null;

    private var IsSystemUIVisible = true;
    private var CurrentConfig: Configuration? = null;
    private var FEEOptionsProvider: IHqEEOptionsProvider? = null;
    private var timerTask: QhTimerTaskMgr? = null;

    /**
     * Set by TryToTakeCamera before the permission check, then read by onActivityResult for
     * request code 12 to find the captured photo.
     */
    private var FTakeCameraFile: File? = null;
    /**
     * 标记是否在 开启语音的时候发现进入了后台
     */
    private var FMinimizeOnVoice = false;

    /**
     * The casts use non-null types, so a missing "clazz" or "self" extra throws here.
     * SetupActivity dereferences FSelf and FClazz, so both must be set before it runs.
     */
    override fun SetContentView() {
        setContentView(R.layout.activity_student_class_coach);
        //获取传递过来的教室信息
        FClazz = intent.getSerializableExtra("clazz") as HqClass;
        FSelf = intent.getSerializableExtra("self") as HqUserBase;
    }

    /**
     * Order matters here. The database is initialised with FSelf before any page lines can be
     * saved. InitControls creates FStudentLiveFragment, which InitEvents then dereferences. The
     * end-of-class timer and the coach entry call run only after the controls exist.
     */
    override fun SetupActivity() {
        super.SetupActivity();
        SetupActionbar(R.id.toolbar);

        var _appidentify = intent.getStringExtra("appidentify");
        // A missing extra becomes an empty identifier, so HqAppEventUtils.init always gets a
        // non-null string.
        if (_appidentify == null) _appidentify = "";

        HqAppEventUtils.init(_appidentify);

        //初始化数据库
        HqClassDbManager.init(FSelf!!);
        InitControls();
        InitEvents();

        this.CheckVoicePermission()
        val self = this;
        //定时器定时查询下课时间
        this.timerTask = QhTimerTaskMgr(object : QhTimerTaskMgr.IQhTimerTaskListener {
            override fun executeTimerTask() {
                HqRemindUtils.RemindEndClass(self, self.FClazz!!);
            }
        }, 30 * 1000);
        if(this.timerTask != null)
            this.timerTask!!.start();

        // Registers entry into this coach class with a flag of true. ConfirmToExit makes the
        // matching call with false.
        HqClassDataProvider.getInstance()!!.EnterOrExitCoach(FClazz!!.id, true, HqStudentClassCoachActivitySetupActivity2);
        this.StartEEOptionsService();
    }

    /**
     * 获取选项服务提供器
     */
    private fun StartEEOptionsService() {
        // The provider arrives through a callback. Until it does, FEEOptionsProvider is null, and
        // UploadLiveImage dereferences it with !!.
        HqServiceManager.Instance!!.GetService(this, HqActions.HEQIA_EEOPTIONS_SERVICE, IHqEEOptionsProvider::class.java,{ it: IHqEEOptionsProvider ->
            this.FEEOptionsProvider = it;
        })
    }

    /**
     * 初始化控件
     */
    private fun InitControls() {
        InitDrawer();
        // The fragment receives the user, the teacher's name and the class guid. commit() runs the
        // transaction asynchronously, so the drawboard is made read-only only in the attach
        // callback.
        this.FStudentLiveFragment = HqStudentLiveClassFragment(this.FSelf!!, FClazz!!.teacher!!.Name, FClazz!!.guid);
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.frag_liveclass, this.FStudentLiveFragment)
        transaction.commit()

        // Writing on the drawboard starts disabled, which matches the listen toolbar shown at
        // start-up further down.
        this.FStudentLiveFragment!!.setOnFragmentAttached {
            FStudentLiveFragment!!.SetDrawboardCanWrite(false);
        };
        this.FtoolbarOnListen = findViewById(R.id.toolbar_on_listen);
        this.FtoolbarOnWrite = findViewById(R.id.toolbar_on_write);
        this.FBtn_Request_Write = findViewById(R.id.btn_request_write);
        this.FBtn_Request_Listen = findViewById(R.id.btn_request_listen);
        this.FBtn_Request_Write!!.setOnClickListener(MyOnClickListener);
        this.FBtn_Request_Listen!!.setOnClickListener(MyOnClickListener);

        val tv_title = findViewById<TextView>(R.id.tv_title);
        tv_title.text = FClazz!!.name;

        this.FLabel_ConnectStatus = findViewById(R.id.connect_status);
        this.FLabel_ConnectStatus!!.setOnClickListener(MyOnClickListener);

        val tv_teacher = findViewById<TextView>(R.id.tv_teacher);
        // Only the translated label and a colon are set here. This method writes no teacher name
        // after it.
        tv_teacher.text = this.getString(R.string.tutor_teacher) + ": ";
        this.TTxt_Class = findViewById(R.id.tv_class);
        this.TTxt_Class!!.text = FClazz!!.name;


        this.FBtnSelPen = findViewById(R.id.btn_selpen);
        // The popup starts from the fragment's current pen colour and size. Picking a colour also
        // tints btn_selpen with SRC_IN, so the button shows the active colour.
        FPenPopupWin = HqPenSelectView(this);
        FPenPopupWin!!.setColorImageStatus(FStudentLiveFragment!!.PenColor);
        FPenPopupWin!!.setSizeImageStatus(FStudentLiveFragment!!.PenSize);
        FPenPopupWin!!.OnColorSelected = { color ->
            FStudentLiveFragment!!.PenColor = color;
            val imageview = this.findViewById<ImageView>(R.id.btn_selpen);
            imageview.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        FPenPopupWin!!.OnSizeSelected = { size ->
            FStudentLiveFragment!!.PenSize = size;
        }
        // Choosing disconnect in the pen popup switches the fragment back to touch-pen drawing.
        FPenPopupWin!!.OnDisconnectClicked = {
            FStudentLiveFragment!!.setDrawMode(QhDrawType.TouchPen);
        }
        FPenPopupWin!!.setTouchInterceptor(InitControlsTouchListener(this));

        //遍历 toolbar_on_write，为child设置事件
        var left_toolbar = findViewById<ViewGroup>(R.id.toolbar_on_write);
        // Every child of toolbar_on_write gets MyOnClickListener. A button added to that toolbar
        // therefore does nothing unless its id is handled in MyOnClickListener's when block.
        for(index in 0..left_toolbar.childCount - 1){
            var child = left_toolbar.getChildAt(index);
            child.setOnClickListener(MyOnClickListener);
        }

        //静音
        this.FPnl_BottomBar_Mute = findViewById(R.id.pnl_mute);
        this.FImag_BottomBar_Mute = findViewById(R.id.iv_mute);
        this.findViewById<View>(R.id.pnl_mute).setOnClickListener(MyOnClickListener);
        this.findViewById<View>(R.id.pnl_ble).setOnClickListener(MyOnClickListener);

        //显示剩余时间
        this.FTxt_Time = findViewById(R.id.txt_time);
        this.FPnl_Time_Tip = findViewById(R.id.pnl_tip);
        this.FPnl_Time_Tip!!.setOnClickListener(MyOnClickListener);
        this.FImg_Time_Arrow = findViewById(R.id.img_arrow);

        // The screen starts in listen mode: the listen toolbar is shown, and the write toolbar and
        // class label are hidden.
        this.FtoolbarOnListen!!.visibility = View.VISIBLE;
        this.FtoolbarOnWrite!!.visibility = View.GONE;
        this.TTxt_Class!!.visibility = View.GONE;

        //蓝牙连接
        this.FPnl_Ble = findViewById(R.id.pnl_ble);
        this.FImag_Ble = findViewById(R.id.iv_ble);
        this.FTxt_Ble = findViewById(R.id.txt_ble);
        this.findViewById<View>(R.id.btn_documents).setOnClickListener(MyOnClickListener);

        //上一页，下一页
        this.FPanelNextPage = findViewById(R.id.panel_nextpage);
        this.FPanelPrevPage = findViewById(R.id.panel_prevpage);
        // Both page panels pass their clicks straight to FDocControlView. They start hidden, and
        // setCurrentConfig shows them only in landscape with an open document.
        this.FPanelNextPage!!.setOnClickListener( object : View.OnClickListener{
            override fun onClick(v: View?) {
                FDocControlView!!.NextPage();
            }
        })
        this.FPanelPrevPage!!.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                FDocControlView!!.PrevPage();
            }
        })

        this.FPanelNextPage!!.visibility = View.GONE;
        this.FPanelPrevPage!!.visibility = View.GONE;

        FPnl_BottomBar = findViewById(R.id.pnl_bottombar);
        this.FImg_ListenBar_Mute = findViewById(R.id.listen_btn_mute);
        this.FImg_ListenBar_Mute!!.setOnClickListener(MyOnClickListener);

        this.FImg_WriteBar_Ble = findViewById(R.id.write_btn_ble);
        this.FImg_WriteBar_Ble!!.setOnClickListener(MyOnClickListener);
        this.FImg_WriteBar_Mute = findViewById(R.id.write_btn_mute);
        this.FImg_WriteBar_Mute!!.setOnClickListener(MyOnClickListener);

        // Must come after every findViewById above, because setCurrentConfig dereferences the
        // bottom bar, the toolbar icons, the page panels and FDocControlView.
        this.setCurrentConfig(this.resources.configuration);
    }

    //region 事件
    private fun InitEvents() {
        // Builds a fresh QhStudent whenever the fragment asks. The student's Id comes from
        // FSelf.Name and its display name from FSelf.NickName.
        this.FStudentLiveFragment!!.OnNeedStudentInfo = {
            var student = QhStudent();
            student.Id = FSelf!!.Name;
            student.Name = FSelf!!.NickName;
            student.Group = "abcd"
            student;
        };

        // The remaining fragment callbacks are bound to helper objects, most of which receive this
        // activity.
        this.FStudentLiveFragment!!.OnReceivedRemotePage = InitEventsDocControlLambda(this);
        this.FStudentLiveFragment!!.OnCanLinkStudent = InitEventsTrueLambda;
        this.FStudentLiveFragment!!.OnStatusChanged = InitEventsStatusLambda(this);
        this.FStudentLiveFragment!!.OnClassEnd = HqStudentClassCoachActivityInitEvents5(this);
        this.FStudentLiveFragment!!.OnConnected = HqStudentClassCoachActivityInitEvents6(this);
        this.FStudentLiveFragment!!.OnDisconnected = HqStudentClassCoachActivityInitEvents7(this);
        this.FStudentLiveFragment!!.OnClassTimer = HqStudentClassCoachActivityInitEvents8(this);
        this.FStudentLiveFragment!!.OnClassInfo = HqStudentClassCoachActivityInitEvents9(this);
        this.FStudentLiveFragment!!.OnUserLogin = InitEventsTeacherNameLambda(this);
        this.FStudentLiveFragment!!.OnUserLogout = InitEventsTeacherLabelLambda(this);
    }

    /**
     * 显示语音请求对话框
     */
    private fun CheckVoicePermission() {
        // Requests RECORD_AUDIO only when QhPermissionUtils reports it missing.
        if (!QhPermissionUtils.GetAudioRecordPermission()) {
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.RECORD_AUDIO), REQUEST_REQ_PERMISSION);
        }
    }

    //endregion

    //region 抽屉
    private fun InitDrawer() {
        // A drawer locked closed cannot be opened by a swipe, but openDrawer and closeDrawer still
        // work. Only btn_documents and OpenDoc move it, and always from Gravity.END.
        this.FDrawerLayout = findViewById(R.id.drawlayout);
        this.FDrawerLayout!!.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        this.FDocControlView = findViewById(R.id.classinfo);
        this.FDocControlView!!.OnDocumentPageChanged = InitDrawerPageLambda(this)
        // Stores the fragment's current page lines under the open document's current page.
        this.FDocControlView!!.OnSavePagelines = {
            this.SavePageLines(this.FStudentLiveFragment!!.GetCurrentPage().lines!!);
        };
        // Hidden unless a document is already open.
        FDocControlView!!.visibility = if (FDocControlView!!.CurrDocument != null) View.VISIBLE else View.GONE;

        this.FDocListView = findViewById(R.id.tutor_doclist);
        this.FDocListView!!.OnDocumentSelected = InitDrawerDocumentLambda(this)

        val fabSpeedDial = findViewById<FabSpeedDial>(R.id.btn_add);
        // Handles the three add actions: take a photo, pick a local image, or pick files from the
        // net disk.
        fabSpeedDial.setMenuListener(object : FabSpeedDial.MenuListener {
            override fun onMenuItemSelected(menuItem: MenuItem?): Boolean {
                val holderActivity = this@HqStudentClassCoachActivity;
                when(menuItem!!.itemId){
                    R.id.menu_add_takephoto -> {
                        //拍照
                        val appDir = File(Environment.getExternalStorageDirectory(), "temp")
                        if (!appDir.exists()) {
                            appDir.mkdirs()
                        }
                        val formatedNowTime = QhDateUtils.GetCurrentTime("yyyyMMddHHmmss")
                        val filename = formatedNowTime + "_temp.jpg"
                        holderActivity.TryToTakeCamera(File(appDir, filename))
                    }
                    R.id.menu_add_image ->{
                        //选择本地图片
                        holderActivity.TryToChooseImage();
                    }
                    R.id.menu_add_netdisk->{
                        //网盘
                        HqBaseActivityLauncher.ShowSelectFilesActivity(holderActivity , "abcd", "*.png;*.jpg;*.jpeg;*.ppt;*.doc;*.docx;*.pptx;*.xls;*.xlsx;*.pdf;", 3, REQUEST_CODE_SELECT_FILES);
                    }

                }
                // Returns true for every item, including ids not matched above.
                return true;
            }
            override fun onMenuClosed() { }
            override fun onPrepareMenu(navigationMenu: NavigationMenu?): Boolean {
                return true
            }
        })
    }

    //endregion


    //region Student Class Actions
    private fun ConfirmToExit() {
        // On confirm, the page count and the current page lines are saved while the fragment is
        // still alive. Then the coach is left with a flag of false, RESULT_OK is set and the
        // activity finishes. Cancel just closes the dialog.
        val builder = AlertDialog.Builder(this);
        builder.setTitle(this.title)
        builder.setMessage(this.getString(R.string.confirm_to_quit_class));
        builder.setNegativeButton("取消", null)
        builder.setPositiveButton("确定", object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {

                this@HqStudentClassCoachActivity.SaveWhiteboardPageCount()
                this@HqStudentClassCoachActivity.SavePageLines(this@HqStudentClassCoachActivity.FStudentLiveFragment!!.GetCurrentPage().lines!!);

                HqClassDataProvider.getInstance()!!.EnterOrExitCoach(FClazz!!.id, false, ConfirmToExitLambda);
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        var dialog = builder.create();
        dialog.show();
    }

    /**
     * The quality string comes from the shared preference "pref_picture_quality_o2os", defaulting
     * to "2", and is passed as is to CompressImagByCustomQuality. The upload uses the class guid.
     * ConnectLiveServer, by contrast, uses the class id.
     */
    private fun UploadLiveImage(file: File){
        var fileToUpload = file;
        val quality = FEEOptionsProvider!!.GetSharedPreferenceValue("pref_picture_quality_o2os", "2")
        val bitmap = BitmapFactory.decodeFile(fileToUpload.path)
        val newBitmap = QhBitmapUtils.CompressImagByCustomQuality(quality, bitmap);
        // If compression returns null, the original file is uploaded unchanged. Otherwise the
        // compressed copy goes to the app cache directory under the same file name and overwrites
        // any file there.
        if(newBitmap != null){
            fileToUpload = File(this.cacheDir, QhFileUtils.getFileName(fileToUpload.path))
            if(!fileToUpload.exists()){
                fileToUpload.createNewFile();
            }
            QhBitmapUtils.saveBitmap(newBitmap, fileToUpload.path);
        }
        // Each returned file is added to the document list. A toast appears only when the list is
        // null and the message is non-empty. A null list with an empty message gives no feedback.
        HqClassDataProvider.getInstance()!!.AddNewTutorImageFile(FClazz!!.guid, fileToUpload, { list: List<HqTutorFile>?, message: String? ->
            if (list != null) {
                for (tutorFile in list) {
                    FDocListView!!.AddDocument(tutorFile);
                }
            }
            if (list == null && !TextUtils.isEmpty(message)) {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
        })
    }

    /**
     * joinToString uses its default separator ", ". For example, two files whose transform gives
     * "7" and "9" produce "7, 9", which is sent with the class id.
     */
    private fun UploadLiveDocument(set: HashSet<HqFile>) {
        val ids = set.joinToString(transform = HqStudentClassCoachActivityUploadLiveDocumentIds1)
        HqClassDataProvider.getInstance()!!.AddNewTutorFile(FClazz!!.id, ids, { list: List<HqTutorFile>?, message: String? ->
            if (list != null) {
                for (tutorFile in list) {
                    FDocListView!!.AddDocument(tutorFile);
                }
            }
            if (list == null && !TextUtils.isEmpty(message)) {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
        })
    }


    /**
     * 连接教辅服务器，开始课堂。
     */
    private fun ConnectLiveServer() {
        // With a cached room, this connects at once. Otherwise it fetches the coach parameters,
        // fills the document list, stores the room and then connects. A null result does nothing
        // and ignores its message. A retry happens through the connect_status click or the next
        // onResume while the fragment is not connected.
        val afterConnect = ConnectLiveServerLambda(this);
        //已有房间信息时，直接连接直播房间
        if (this.FCoachRoom != null) {
            afterConnect();
        }
        else {
            HqClassDataProvider.getInstance()!!.GetInfosByCoachID(FClazz!!.id, { result: HqCoachParams?, message: String? ->
                if (result != null) {
                    //初始化该教室内的文档
                    if (result.files != null) {
                        FDocListView!!.AddFiles(result.files!!);
                    }
                    this.FCoachRoom = result.room;
                    afterConnect();
                }
            });
        }
    }

    /**
     * In both branches the toolbar visibility and the drawboard write flag change only in the
     * animation's end callback, so the old state holds while the animation runs. Switching to
     * write also starts a second animation on the write toolbar.
     */
    fun SwitchStatus(value: HqStudentLiveClassFragment.ClassLiveStatus) {
        when (value) {
            HqStudentLiveClassFragment.ClassLiveStatus.listen -> {
                val self = this;
                HqAnimationUtils.ShowToolBarSwitchAnimation(FtoolbarOnWrite!!, 0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 0.0f, {
                    self.FtoolbarOnListen!!.visibility = View.VISIBLE;
                    self.FtoolbarOnWrite!!.visibility = View.GONE;
                    self.TTxt_Class!!.visibility = View.GONE;
                    self.FStudentLiveFragment!!.SetDrawboardCanWrite(false);
                });
            }
            HqStudentLiveClassFragment.ClassLiveStatus.write -> {
                val self = this;
                HqAnimationUtils.ShowToolBarSwitchAnimation(FtoolbarOnListen!!, 0.0f, 0.0f, -1.0f, 0.0f, 1.0f, 0.0f, {
                    self.FtoolbarOnWrite!!.visibility = View.VISIBLE;
                    self.FtoolbarOnListen!!.visibility = View.GONE;
                    self.TTxt_Class!!.visibility = View.VISIBLE;
                    self.FStudentLiveFragment!!.SetDrawboardCanWrite(true);
                });
                HqAnimationUtils.ShowToolBarSwitchAnimation(FtoolbarOnWrite!!, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f);
            }
        }
    }

    /**
     * Makes the given file the current document, shows its control view and closes the END drawer.
     */
    fun OpenDoc(file: HqTutorFile? ) {
        FDocControlView!!.CurrDocument = file;
        FDocControlView!!.visibility = View.VISIBLE;
        FDrawerLayout!!.closeDrawer(Gravity.END);
    }

    /**
     * Saves nothing when no document is open. The key is the class guid, the tutor file ID and the
     * current page index. For example, lines drawn on page 2 of file A are stored under that
     * triple.
     */
    fun SavePageLines(linelist: List<QhNoteLine>){
        //保存到本地
        if(FDocControlView!!.CurrDocument != null){
            var lines = HqClassPageLines();
            lines.setClassGuid(FClazz!!.guid)
            lines.setTutorFileId(FDocControlView!!.CurrDocument!!.ID)
            lines.setPageIndex(FDocControlView!!.CurrDocument!!.currPage);
            lines.setLines(linelist);
            HqClassDbManager.getInstance()!!.SavePageLines(lines);
        }
    }

    /**
     * Needs an open document, because CurrDocument is dereferenced with !!. It uses the same guid,
     * file ID and page key as SavePageLines, so the lines saved for a page are the ones read back
     * for it.
     */
    fun LoadPageLines() {
        HqClassDbManager.getInstance()!!.LoadPageLines(
            FClazz!!.guid,
            FDocControlView!!.CurrDocument!!.ID,
            FDocControlView!!.CurrDocument!!.currPage,
            HqStudentClassCoachActivityLoadPageLines1(this)
        );
    }

    /**
     * Opens the score dialog and passes a helper object bound to this activity.
     */
    fun markScore() {
        HqScoreDialogUtils.score(this, HqStudentClassCoachActivityMarkScore1(this));
    }

    //endregion

    override fun onResume() {
        // The layout is reapplied first, then the live server is reconnected if the fragment
        // reports no connection. Local voice is reopened only if onStop closed it. For example, a
        // user who muted themselves before leaving has FMinimizeOnVoice false and stays muted.
        // Remote voice is reopened whenever it is muted.
        super.onResume()
        this.setCurrentConfig(this.resources.configuration);
        if (FStudentLiveFragment != null) {
            if (!FStudentLiveFragment!!.IsConnected()) {
                this.ConnectLiveServer()
            }
            if (FStudentLiveFragment!!.IsVoiceInited()) {
                //如果因为App进入后台而暂停语音，重新启动语音
                if (FMinimizeOnVoice && FStudentLiveFragment!!.IsLocalVoiceMute()) {
                    FStudentLiveFragment!!.OpenVoice()
                    FMinimizeOnVoice = false
                }
                if (FStudentLiveFragment!!.IsRemoteVoiceMute()) {
                    FStudentLiveFragment!!.OpenRemoteVoice()
                }
            }
        }
    }

    /**
     * A null config takes the portrait branch. Landscape hides the bottom bar and the document
     * control, shows the compact toolbar buttons and goes immersive. Portrait reverses all of
     * that.
     */
    private fun setCurrentConfig(config: Configuration?) {
        if (config!= null && config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.FPnl_BottomBar!!.visibility = View.GONE;
            this.FImg_ListenBar_Mute!!.visibility = View.VISIBLE;
            this.FImg_WriteBar_Ble!!.visibility = View.VISIBLE;
            this.FImg_WriteBar_Mute!!.visibility = View.VISIBLE;
            this.setIsSystemUIVisible(false)
            this.FPanelNextPage!!.visibility = if (FDocControlView!!.CurrDocument != null)  View.VISIBLE else View.GONE;
            this.FPanelPrevPage!!.visibility = if (FDocControlView!!.CurrDocument != null)  View.VISIBLE else View.GONE;
            FDocControlView!!.visibility = View.GONE;
            findViewById<View>(R.id.pnl_bottombar).visibility = View.GONE;
        } else {
            this.FPnl_BottomBar!!.visibility = View.VISIBLE;
            this.FImg_ListenBar_Mute!!.visibility = View.GONE;
            this.FImg_WriteBar_Ble!!.visibility = View.GONE;
            this.FImg_WriteBar_Mute!!.visibility = View.GONE;
            this.setIsSystemUIVisible(true)
            FDocControlView!!.visibility = if (FDocControlView!!.CurrDocument != null) View.VISIBLE else View.GONE;
            this.FPanelNextPage!!.visibility = View.GONE;
            this.FPanelPrevPage!!.visibility = View.GONE;
            findViewById<View>(R.id.pnl_bottombar).visibility = View.VISIBLE;
        }
    }

    /**
     * 设置 状态栏 的可见性
     * @param v true为可见
     */
    @Suppress("DEPRECATION")
    private fun setIsSystemUIVisible(v: Boolean) {
        if (v) {
            window.decorView.systemUiVisibility = 0;
        } else {
            val uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            window.decorView.systemUiVisibility = uiOptions;
        }
    }


    /**
     * Back goes through up to three steps: close an open drawer, then leave write mode, then ask
     * for confirmation. It never finishes the activity directly.
     */
    override fun onBackPressed() {
        if (this.FDrawerLayout!!.isDrawerOpen(Gravity.END)) {
            FDrawerLayout!!.closeDrawer(Gravity.END);
        }
        else if(this.FtoolbarOnWrite!!.visibility == View.VISIBLE){
            SwitchStatus(HqStudentLiveClassFragment.ClassLiveStatus.listen);
        }
        else
            this.ConfirmToExit();
    }

    /**
     * The home button behaves like back. Every item, handled or not, returns true.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            android.R.id.home -> {
                this.onBackPressed()
            }
        }
        return true
    }

    /**
     * The layout for the new orientation is applied at once. The fragment's background image is
     * refreshed after a 200 ms delay posted on FHandler.
     */
    override fun onConfigurationChanged(newconfig: Configuration?) {
        super.onConfigurationChanged(newconfig)
        this.setCurrentConfig(newconfig);
        this.FHandler.postDelayed({
            this@HqStudentClassCoachActivity.FStudentLiveFragment!!.RefreshBackImage();
        }, 200);
    }

    /**
     * The fragment and the end-of-class timer are stopped before the base class is destroyed.
     */
    override fun onDestroy() {
        if(this.FStudentLiveFragment != null){
            this.FStudentLiveFragment!!.stop();
        }
        if(this.timerTask != null)
            this.timerTask!!.stopNow();
        super.onDestroy()
    }

    //region 蓝牙

    private var bleListener: IHqBleListener.Stub? = null;
    /**
     * Creates BleListener on first use and returns that same instance on every later call.
     */
    override fun getBleListener(): IHqBleListener.Stub {
        if (this.bleListener == null) {
            this.bleListener = BleListener();
        }
        return this.bleListener!!
    }

    /**
     * The screen is kept on while the pen is connected. On disconnect, the popup's disconnect
     * option is hidden and drawing falls back to the touch pen. The connect indicators are updated
     * in both cases.
     */
    public override fun onBleConnectChanged(b: Boolean) {
        if (b) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            this.FPenPopupWin!!.setDisconnectVisibility(View.GONE);
            this.FStudentLiveFragment!!.setDrawMode(QhDrawType.TouchPen);
        }
        this.setConnectButton(b);
    }

    /**
     * 根据连接的结果设置 toolbar 的显示内容
     *
     * @param isConnected 是否连接
     */
    private fun setConnectButton(isConnected: Boolean) {
        // The bottom-bar panel and the landscape write-bar icon are both updated, so the two
        // orientations show the same state.
        if (isConnected) {
            this.FImag_Ble!!.setImageResource(R.mipmap.ble_connected);
            this.FTxt_Ble!!.text = this.getString(R.string.ble_connected)
            this.FPnl_Ble!!.setBackgroundResource(R.drawable.bg_sm_blue)
            this.FImg_WriteBar_Ble!!.setImageResource(R.drawable.ic_bluetooth_connected_24dp)
        } else {
            this.FImag_Ble!!.setImageResource(R.mipmap.ble_unconnected);
            this.FTxt_Ble!!.text = this.getString(R.string.ble_unconnected)
            this.FPnl_Ble!!.setBackgroundResource(R.drawable.bg_sm_yellow);
            this.FImg_WriteBar_Ble!!.setImageResource(R.drawable.ic_bluetooth_24dp)
        }
    }
    //endregion

    /**
     * 拍摄图片
     */
    private val TryToTakeCamera =
        { file: File ->
            this@HqStudentClassCoachActivity.FTakeCameraFile = file;
            val pm = this@HqStudentClassCoachActivity.packageManager
            val permission = pm.checkPermission(android.Manifest.permission.CAMERA, this.packageName);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // Without camera permission this only asks for it. No capture starts on this call,
                // although FTakeCameraFile has already been updated.
                ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.CAMERA), REQ_CAMERA_PERMISSION);
            }
            else{
                // When an SD card is present, a FileProvider uri is passed as EXTRA_OUTPUT. Every
                // activity that can handle the capture intent gets write permission on that uri.
                // Without an SD card, no output uri is set.
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (QhDiskUtils.hasSdcard()) {
                    val uri = QhFileProviderUtils.GetUriForFileByFileProvider(this@HqStudentClassCoachActivity, file);
                    //赋予相机应用临时写入权限后，才可以写入文件
                    val resolveInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (resolveInfo in resolveInfoList) {
                        val packageName = resolveInfo.activityInfo.packageName;
                        //获取临时URI写入权限
                        this@HqStudentClassCoachActivity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                }
                // The result arrives in onActivityResult under code 12. There the photo is
                // uploaded only on RESULT_OK and only if FTakeCameraFile exists.
                startActivityForResult(intent, 12);
            }
        }

    /**
     * 选择本地图片
     */
    private val TryToChooseImage = {
        val intent = Intent();
        intent.setType("image/*");
        intent.action = Intent.ACTION_PICK
        startActivityForResult(intent, 11);
    }


    /**
     * A single dispatcher for clicks on many views, chosen by view id. Ids not listed are ignored,
     * and a null view throws at v!!.
     */
    private val MyOnClickListener = { v: View? ->
        val self = this@HqStudentClassCoachActivity;
        when (v!!.id) {
            //连麦
            R.id.btn_request_write -> {
                // The speak request is sent and the screen switches to write mode at once, without
                // waiting for a reply.
                this.FStudentLiveFragment!!.SendRequestSpeak(FSelf.toString());
                self.SwitchStatus(HqStudentLiveClassFragment.ClassLiveStatus.write);
            }
            //切换回听课
            R.id.btn_request_listen -> {
                //切换到听课
                if (this.FtoolbarOnWrite!!.visibility == View.VISIBLE) {
                    self.SwitchStatus(HqStudentLiveClassFragment.ClassLiveStatus.listen);
                }
            }
            R.id.btn_undo -> {
                this.FStudentLiveFragment!!.Undo()
            }
            R.id.btn_redo -> {
                this.FStudentLiveFragment!!.Redo()
            }
            R.id.btn_clear -> {
                this.FStudentLiveFragment!!.Clear()
            }

            R.id.btn_selpen -> {
                // Opens the popup anchored below the tapped button.
                if (!FIsPopupWinTouchOut)
                    FPenPopupWin!!.showAsDropDown(v);
            }
            //显示蓝牙页面
            R.id.pnl_ble, R.id.write_btn_ble -> {
                // The implicit action is limited to this app's package, so only an activity in
                // this package can handle it.
                val intent = Intent("heqia.common.bluetooth")
                intent.setPackage(packageName);
                self.startActivity(intent)
            }
            // Tapping the connection status retries the live server connection.
            R.id.connect_status -> ConnectLiveServer();

            //静音
            R.id.pnl_mute, R.id.write_btn_mute, R.id.listen_btn_mute -> {
                // Toggles only while voice is connected. Muting sets mute_01 on a red panel and
                // ic_mic on the bar icons. Unmuting sets mute_00 on a gray panel and ic_mic_off on
                // the bar icons.
                if (FStudentLiveFragment!!.IsVoiceConnected()) {
                    if (!FStudentLiveFragment!!.IsLocalVoiceMute()) {
                        FStudentLiveFragment!!.CloseVoice()
                        FImag_BottomBar_Mute!!.setImageResource(R.mipmap.mute_01);
                        FPnl_BottomBar_Mute!!.setBackgroundResource(R.drawable.bg_sm_red);
                        this.FImg_WriteBar_Mute!!.setImageResource(R.drawable.ic_mic_24dp)
                        this.FImg_ListenBar_Mute!!.setImageResource(R.drawable.ic_mic_24dp)
                    } else {
                        FStudentLiveFragment!!.OpenVoice()
                        FImag_BottomBar_Mute!!.setImageResource(R.mipmap.mute_00);
                        FPnl_BottomBar_Mute!!.setBackgroundResource(R.drawable.bg_sm_gray);
                        this.FImg_WriteBar_Mute!!.setImageResource(R.drawable.ic_mic_off_24dp)
                        this.FImg_ListenBar_Mute!!.setImageResource(R.drawable.ic_mic_off_24dp)
                    }
                }
            }
            // In portrait, this toggles the bottom bar with a height animation and flips the arrow
            // icon. In landscape, it only hides the bar.
            R.id.pnl_tip -> {
                if (this.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (FPnl_BottomBar!!.isShown) {
                        animateClose(FPnl_BottomBar!!)
                        this.FImg_Time_Arrow!!.setImageResource(R.mipmap.arrow_up);
                    } else {
                        animateOpen(FPnl_BottomBar!!)
                        this.FImg_Time_Arrow!!.setImageResource(R.mipmap.arrow_down);
                    }
                } else {
                    this.FPnl_BottomBar!!.visibility = View.GONE;
                }
            }
            // Toggles the END drawer that holds the document list.
            R.id.btn_documents -> {
                if (FDrawerLayout!!.isDrawerOpen(Gravity.END)) {
                    FDrawerLayout!!.closeDrawer(Gravity.END)
                } else {
                    FDrawerLayout!!.openDrawer(Gravity.END)
                }
            }
        }
    }

    //region 动画
    private fun animateClose(view: LinearLayout) {
        // The variable named width holds the view's current height, which the animator shrinks to
        // 0.
        val width = view.height;
        val animator = HqAnimationUtils.createDropAnimator(view, width, 0)
        animator.addListener(HqStudentClassCoachActivityAnimateClose1(view))
        animator.start()
    }

    /**
     * The view is made visible and measured without constraints to get its natural height. The
     * animation then grows it from 0 to that height.
     */
    private fun animateOpen(view: LinearLayout) {
        view.visibility = View.VISIBLE
        view.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        );
        val animator = HqAnimationUtils.createDropAnimator(view, 0, view.measuredHeight);
        animator.addListener(HqStudentClassCoachActivityAnimateOpen1())
        animator.start();
    }
    //endregion

    //region 拍照、选择图片、文档上传回调
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Code 12 is a camera capture, 11 is a gallery pick and REQUEST_CODE_SELECT_FILES is the
        // net disk picker. The base class is called last for every code.
        var uri:Uri? = null;
        var fileToUpload:File?;
        //拍照
        if(requestCode == 12){
            if (resultCode == Activity.RESULT_OK) {
                if (this.FTakeCameraFile!!.exists()) {
                    this.UploadLiveImage(this.FTakeCameraFile!!);
                }
            }
        }
        //开图片
        else if(requestCode == 11){
            if (data != null) {
                val dataUri = data.data;
                val responsePath = dataUri!!.toString();
                if (responsePath.startsWith("content://")) {
                    uri = Uri.parse(QhUriUtils.getFilePathFromUri(this, dataUri));     //content 转成 file uri
                } else {
                    uri = data.data;
                }
                fileToUpload = if (uri!!.scheme == "file") File(uri!!.path) else File(uri!!.toString());
                this.UploadLiveImage(fileToUpload);
            }
        }
        //开文档选择页面
        else if (requestCode == REQUEST_CODE_SELECT_FILES && resultCode == Activity.RESULT_OK) {
            @Suppress("UNCHECKED_CAST")
            val files = data!!.getSerializableExtra("result") as HashSet<HqFile>;
            this.UploadLiveDocument(files);
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Runs only when the whole app has gone to the background. Remote voice is always closed.
     * Local voice is closed only if it was open, and the flag records that so onResume can reopen
     * it.
     */
    override fun onStop() {
        super.onStop();
        if (QhRunningUtils.isAppRunInBackground(this) && this.FStudentLiveFragment != null) {
            this.FStudentLiveFragment!!.CloseRemoteVoice();
            //如果正在开着语音，切换到后台了，记录自动关闭的状态
            if (!FStudentLiveFragment!!.IsLocalVoiceMute()) {
                this.FStudentLiveFragment!!.CloseVoice();
                FMinimizeOnVoice = true;
            }
        }
    }

    /**
     * 保存最后学习的文档的总页数
     */
    private fun SaveWhiteboardPageCount(){
        // The key is "student_tutor_" plus the class guid. For example, guid g1 gives
        // "student_tutor_g1", which holds the whiteboard's page count.
        QhOptions.getInstance(this).SetParam("student_tutor_" + FClazz!!.guid, this.FDocListView!!.GetWhiteboard().pageCount);
    }

    fun GetWhiteboardPageCount():Int{
        // Reads the same key that SaveWhiteboardPageCount writes, so a class that was never saved
        // reads as 1.
        return QhOptions.getInstance(this).GetParam("student_tutor_" + FClazz!!.guid, 1) as Int;
    }

    /**
     * Receives pen callbacks. The callbacks that change state or views post their work through
     * FHandler or runOnUiThread, but OnPenAction forwards each event to the fragment on the
     * calling thread.
     */
    inner class BleListener : QhBleListener() {
        val activity = this@HqStudentClassCoachActivity

        override fun OnPenAction(value: Int) {
            // The pen-down reset is posted, but the forward below runs at once, so the fragment
            // can see the Down event before the reset runs.
            if (value == QhNoteDevice.QhNotePenAction.Down.ordinal) {
                this@HqStudentClassCoachActivity.FHandler.post {
                    FIsLongDown = false
                    FLongDownX = -1
                    FLongDownY = -1
                }
            }
            // The value is used as an index into QhNotePenAction.values(). A value outside that
            // range throws an index exception.
            this@HqStudentClassCoachActivity.FStudentLiveFragment!!.OnPenAction(QhNoteDevice.QhNotePenAction.values()[value]);
        }
        override fun OnDataReceived(value: String?, action: Int) {
            // A null value throws at value!! before anything is posted.
            this@HqStudentClassCoachActivity.runOnUiThread(BleListenerDataReceivedRunnable(this, value!!, action));
        }
        override fun OnShouldTurnPage() {
            this@HqStudentClassCoachActivity.runOnUiThread(BleListenerTurnPageRunnable)
        }
        override fun OnStateChanged(value: Int) {
            // Only the connected and disconnected states are handled. Every other state value is
            // ignored.
            if (value == QhNoteDevice.QhNoteBoardState.STATE_CONNECTED.ordinal) {
                this@HqStudentClassCoachActivity.runOnUiThread(BleListenerConnectedRunnable(this))
            } else if (value == QhNoteDevice.QhNoteBoardState.STATE_DISCONNECTED.ordinal) {
                this@HqStudentClassCoachActivity.runOnUiThread(BleListenerDisconnectedRunnable(this));
            }
        }
    }

}
