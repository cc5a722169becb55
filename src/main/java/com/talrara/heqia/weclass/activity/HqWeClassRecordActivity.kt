/*
 * Runs a recording session on one note page: strokes drawn by touch or by a Bluetooth pen go onto
 * a drawing board while an MP3 recorder and a time recorder run, so each stroke gets a start time
 * and duration. SetupActivity sets things up in this order: the controls, then the note file and
 * page named in the intent, then the board's draw events, the recorder and the microphone
 * animation. Moving to the next page or pressing back goes through StopAndSaveAudio. It attaches
 * the temporary MP3 to the page's audio resource, adds to the page's duration and saves the note
 * file before the queued action runs. Popups set the pen, the background colour or image and
 * page-to-text recognition, and camera and picker results return through onActivityResult under
 * request codes 12 and 11.
 */
package com.talrara.heqia.weclass.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.talrara.ble.IHqBleListener
import com.talrara.ble.base.HqBaseBleDrawActivity
import com.talrara.ble.core.QhNoteDevice
import com.talrara.drawingbase.HqBackgroundSelectView
import com.talrara.drawingbase.HqPenSelectView
import com.talrara.drawingbase.HqTranslateView
import com.talrara.heqia.weclass.R
import com.talrara.heqia.weclass.consts.HqWeClassConst.Companion as HqWeClassConst
import com.talrara.heqia.weclass.mp3.HqWeClassMp3Recorder
import com.talrara.heqia.weclass.mp3.HqWeClassTimeRecorder
import com.talrara.heqia.weclass.utils.HqWeClassUtils
import com.melnoto.fileutils.QhDateUtils
import com.melnoto.fileutils.QhUriUtils
import com.melnoto.qhnote.Base.QhBleListener
import com.melnoto.qhnote.Base.QhNoteResType
import com.melnoto.qhnote.Bean.QhNoteFile
import com.melnoto.qhnote.Bean.QhNoteLine
import com.melnoto.qhnote.Bean.QhNotePage
import com.melnoto.qhnote.Bean.QhNoteResource
import com.melnoto.qhnote.Control.QhBleDrawHandler
import com.melnoto.qhnote.Control.QhDrawType
import com.melnoto.qhnote.Control.QhNoteDrawingBoardWithBgImg
import com.melnoto.qhnote.Interface.IQhBoardDrawListener
import com.melnoto.qhnote.Utils.QhDiskUtils
import com.melnoto.qhnote.Utils.QhFileProviderUtils
import com.melnoto.verifyutils.QhPermissionUtils
import com.czt.mp3recorder.StopListener

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

class HqWeClassRecordActivity : HqBaseBleDrawActivity() {

    /**
     * Request codes for the two runtime permission prompts, distinct from each other so a result
     * can tell which prompt it answers.
     */
    private val REQ_CAMERA_PERMISSION = 5550
    private val AUDIO_PERMISION_CODE = 6001

    /**
     * Prompts only when QhPermissionUtils reports the permission missing. SetupActivity calls this
     * last, after the recorder is built, so the recorder exists whatever the user answers.
     */
    private fun CheckMicoPhonePermission() {
        if (!QhPermissionUtils.GetAudioRecordPermission()) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), AUDIO_PERMISION_CODE)
        }
    }

    private val MyOnclickListener = HqWeClassRecordActivityMyOnclickListener1(this)
    /**
     * Opens the system image picker. The chosen image comes back to onActivityResult under request
     * code 11, where it becomes the page's background image.
     */
    private val TryToChooseImage = {
        var intent: Intent = Intent()
        intent.setType("image/*")
        intent.setAction(Intent.ACTION_PICK)
        startActivityForResult(intent, 11)
    }

    /**
     * Holds the file the camera was last asked to write, so that onActivityResult for code 12 can
     * check that it exists and use it as the background.
     */
    private var FTakeCameraFile: File? = null
    /**
     * Set by InitMp3Recorder. StopAndSaveAudio reads the finished recording from this path.
     */
    private var FMp3RecordPath: String = ""
    /**
     * Stores the target file before checking permission, so the field points at the last requested
     * file even when the permission prompt is shown instead. With camera permission, capture
     * starts under request code 12.
     */
    private val TryToTakeCamera = { file: File ->
        FTakeCameraFile = file
        val pkManager = this.getPackageManager()
        val permission = pkManager.checkPermission(android.Manifest.permission.CAMERA, this.getPackageName())
        if (permission == PackageManager.PERMISSION_GRANTED) {
            var intent: Intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // The output URI is attached only when an SD card is reported. Otherwise the camera
            // app gets no EXTRA_OUTPUT, and FTakeCameraFile.exists() in onActivityResult decides
            // whether anything is used.
            if (QhDiskUtils.hasSdcard()) {
                var uri: Uri = QhFileProviderUtils.GetUriForFileByFileProvider(this, file)
                // Write access to the FileProvider URI is granted to every activity that can
                // handle the capture intent, because the camera app runs in another package and
                // could not write to the URI otherwise.
                val resInfoList: List<ResolveInfo> = pkManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                for (resolveInfo in resInfoList) {
                    val packageName = resolveInfo.activityInfo.packageName
                    this.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            }
            startActivityForResult(intent, 12)
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQ_CAMERA_PERMISSION)
        }
    }
    val BackgroundImg: File? = null


    var FDrwBoardWithBgImg: QhNoteDrawingBoardWithBgImg? = null
    var FPenPopupWin: HqPenSelectView? = null
    var FBackgroundPopWin: HqBackgroundSelectView? = null
    var FTranslatePopWin: HqTranslateView? = null
    var FCurrentPage: QhNotePage? = null
    var FNoteFile: QhNoteFile? = null
    var FMp3Recorder: HqWeClassMp3Recorder? = null
    var FTxt_Time: TextView? = null

    private var FTxt_PrePage: TextView? = null
    private var FTxt_NextPage: TextView? = null
    private var FImg_Undo: ImageView? = null
    private var FImg_Redo: ImageView? = null
    private var FImg_Bluetooth: ImageView? = null
    var FBtn_record: ImageView? = null
    var FImg_MicroPhone: ImageView? = null
    /**
     * Cached value returned by the backgroundColor getter. The getter never reads the page, so
     * after SetPage it still returns the last value set through the setter.
     */
    private var last_backgroundColor: Int = 0xFFFFFF
    /**
     * Posted on getFHandler(). ResetNewPage and onDestroy remove it from the handler.
     */
    val TimerTask = HqWeClassRecordActivityTimerTask1(this)
    /**
     * Milliseconds: ResetNewPage divides by 1000 before formatting it for FTxt_Time.
     */
    var FRecordingTime: Long = 0
    var FIsPopupWinTouchOut = false

    /**
     * Drives the microphone icon. Play schedules PlayTask after 500 ms, startAnim schedules
     * VolumeTask after 100 ms, and Stop cancels both. onVolumeChanged receives a drawable id to
     * show. The class is inner so that the runnables can reach the activity's handler and fields
     * through activity.
     */
    inner class HqWeClassMicoPhoneAnimation {
        val activity: HqWeClassRecordActivity get() = this@HqWeClassRecordActivity

        private val VolumeTask = VolumeTaskRunnable(this)
        private val PlayTask = PlayTaskRunnable(this)
        var PlayVolumeLevel: Int = 0
        var MaxVolumeLevel: Int = 0
        var IsPlaying:Boolean = false
        var onVolumeChanged: ((Int) -> Unit)? = null


        /**
         * Maps an amplitude to a level from 1 to 6 in steps of 333. For example, 500 gives 2, 1000
         * gives 4, 1665 gives 5 and 1666 gives 6. Zero and negative values give 1, so level 0
         * never comes from here.
         */
        fun getVolumeLevel(maxVolume: Int): Int {
            if (maxVolume <= 333) {
                return 1
            } else if (maxVolume <= 666) {
                return 2
            } else if (maxVolume <= 999) {
                return 3
            } else if (maxVolume <= 1332) {
                return 4
            } else if (maxVolume <= 1665) {
                return 5
            } else {
                return 6
            }
        }

        /**
         * Any level outside 1 to 6, such as 0, falls to audio_microphone_00.
         */
        fun getVolumeResId(level: Int): Int {
            return when (level) {
                1 -> R.mipmap.audio_microphone_01
                2 -> R.mipmap.audio_microphone_02
                3 -> R.mipmap.audio_microphone_03
                4 -> R.mipmap.audio_microphone_04
                5 -> R.mipmap.audio_microphone_05
                6 -> R.mipmap.audio_microphone_06
                else -> R.mipmap.audio_microphone_00
            }
        }

        fun startAnim() {
            getFHandler().postDelayed(VolumeTask, 100)
        }

        fun stopAnim() {
            getFHandler().removeCallbacks(VolumeTask)
        }

        /**
         * IsPlaying is set at once even though PlayTask runs only after 500 ms, so onDestroy also
         * cancels a start that is still pending.
         */
        fun Play() {
            getFHandler().postDelayed(PlayTask, 500)
            IsPlaying = true
        }

        /**
         * Goes through stopAnim, so a pending VolumeTask is cancelled along with PlayTask and no
         * icon update follows Stop.
         */
        fun Stop() {
            stopAnim()
            getFHandler().removeCallbacks(PlayTask)
            IsPlaying = false
        }
    }

    var FMicoPhonePlayer: HqWeClassMicoPhoneAnimation? = null

    var FTimeRecorder: HqWeClassTimeRecorder? = null

    /**
     * Writing the property updates the cache, the current page and the board. It dereferences
     * FCurrentPage and the board, so it can only be used after InitControls and SetPage.
     */
    var backgroundColor: Int
        get() {
            return last_backgroundColor
        }
        set(value) {
            last_backgroundColor = value
            FCurrentPage!!.setBackColor(value)
            FDrwBoardWithBgImg!!.GetDrawingBoard().setBackgroundColor(value)
        }

    /**
     * Created in InitDrawBoardEvent around the board cast to QhBleDrawHandler.IBleDrawable. If the
     * board does not implement it, setup throws ClassCastException.
     */
    var bleDrawHandler: QhBleDrawHandler? = null

    /**
     * Does nothing on the last page. Otherwise the audio is stopped and saved first, and only then
     * does GoToNextPageLambda receive the next page, so the recording stays with the page being
     * left.
     */
    fun GoToNextPage() {
        val nextPage = FNoteFile!!.GetNextPage(FCurrentPage!!.getGuid())
        if (nextPage != null) {
            StopAndSaveAudio(GoToNextPageLambda(this, nextPage))
        }
    }

    /**
     * One listener object serves every toolbar panel, the microphone and the record button, so it
     * has to tell them apart by view. This must run before InitWeClass, because SetPage uses the
     * board, the background popup and the page labels created here.
     */
    private fun InitControls() {
        findViewById<View>(com.talrara.heqia.weclass.R.id.pnl_complete).setOnClickListener(MyOnclickListener)
        findViewById<View>(com.talrara.heqia.weclass.R.id.pnl_undo).setOnClickListener(MyOnclickListener)
        findViewById<View>(com.talrara.heqia.weclass.R.id.pnl_redo).setOnClickListener(MyOnclickListener)
        findViewById<View>(com.talrara.heqia.weclass.R.id.pnl_clear).setOnClickListener(MyOnclickListener)
        findViewById<View>(com.talrara.heqia.weclass.R.id.pnl_pen_setting).setOnClickListener(MyOnclickListener)
        findViewById<View>(com.talrara.heqia.weclass.R.id.pnl_bgsetting).setOnClickListener(MyOnclickListener)
        findViewById<View>(com.talrara.heqia.weclass.R.id.pnl_translate).setOnClickListener(MyOnclickListener)
        findViewById<View>(com.talrara.heqia.weclass.R.id.pnl_prev_page).setOnClickListener(MyOnclickListener)
        findViewById<View>(com.talrara.heqia.weclass.R.id.pnl_next_page).setOnClickListener(MyOnclickListener)
        findViewById<View>(com.talrara.heqia.weclass.R.id.pnl_addpage).setOnClickListener(MyOnclickListener)
        findViewById<View>(com.talrara.heqia.weclass.R.id.pnl_bluetooth).setOnClickListener(MyOnclickListener)
        FTxt_PrePage = findViewById(com.talrara.heqia.weclass.R.id.tv_prevpage) as TextView
        FTxt_NextPage = findViewById(com.talrara.heqia.weclass.R.id.tv_nextpage) as TextView
        FImg_Undo = findViewById(com.talrara.heqia.weclass.R.id.iv_undo) as ImageView
        FImg_Redo = findViewById(com.talrara.heqia.weclass.R.id.iv_redo) as ImageView
        FImg_Bluetooth = findViewById(com.talrara.heqia.weclass.R.id.iv_bluetooth) as ImageView
        FImg_MicroPhone = findViewById(R.id.img_microphone) as ImageView
        FImg_MicroPhone!!.setOnClickListener(MyOnclickListener)
        FBtn_record = findViewById(R.id.btn_record) as ImageView
        FBtn_record!!.setOnClickListener(MyOnclickListener)
        FTxt_Time = findViewById(R.id.tv_recordtime) as TextView
        FDrwBoardWithBgImg = findViewById(com.talrara.heqia.weclass.R.id.drawing_board) as QhNoteDrawingBoardWithBgImg
        FDrwBoardWithBgImg!!.GetDrawingBoard().setClickThrough(false)
        FDrwBoardWithBgImg!!.GetDrawingBoard().setDisplayCursor(true)

        // The pen popup starts from the board's current colour and size level, so it shows the pen
        // actually in use. Its callbacks write straight back to the board.
        FPenPopupWin = HqPenSelectView(this)
        FPenPopupWin!!.setColorImageStatus(FDrwBoardWithBgImg!!.GetDrawingBoard().getPenColor())
        FPenPopupWin!!.setSizeImageStatus(FDrwBoardWithBgImg!!.GetDrawingBoard().getPenSizeLevel())
        FPenPopupWin!!.OnColorSelected = (
                {
                    color: Int ->
                    FDrwBoardWithBgImg!!.GetDrawingBoard().setPenColor(color)
                }
        )
        FPenPopupWin!!.OnSizeSelected = (
                {
                    sizeLevel: Int ->
                    FDrwBoardWithBgImg!!.GetDrawingBoard().setPenSizeLevel(sizeLevel)
                }
        )
        // Choosing the disconnect option in the pen popup switches drawing back to touch input.
        FPenPopupWin!!.OnDisconnectClicked = (
                {
                    FDrwBoardWithBgImg!!.GetDrawingBoard().setDrawTool(QhDrawType.TouchPen)
                }
        )

        FPenPopupWin!!.setTouchInterceptor(PenPopupTouchListener(this))

        FBackgroundPopWin = HqBackgroundSelectView(this)
        // The lambda parameter shadows the property, so this.backgroundColor is needed to reach
        // the setter that updates both the page and the board.
        FBackgroundPopWin!!.OnBackColorSelected = ({
            backgroundColor: Int ->
            this.backgroundColor = backgroundColor
        })
        FBackgroundPopWin!!.OnBackImageSelected = ({
            imgPath: String ->
            var file: File = File(imgPath)
            setBackgroundImg(file)
        })
        // Both callbacks return their results later, through onActivityResult.
        FBackgroundPopWin!!.OnTakeCamera =  TryToTakeCamera 
        FBackgroundPopWin!!.OnChooseImage =  TryToChooseImage 

        // The page view shows the text the ink recogniser reads from the page's strokes.
        FTranslatePopWin = HqTranslateView(this)
        // The code passed here is sent as the request's Lang field.
        FTranslatePopWin!!.onSelectTranslateToCn = { TranslatePage("cn") }
        FTranslatePopWin!!.onSelectTranslateToEn = { TranslatePage("en") }
    }

    /**
     * Sends the current page's strokes (points on the page's fixed 240x320 board, in writing
     * order) and the language to the ink recogniser of HqWeClassConst, then opens the page view
     * with the recognised text; a failure shows the service's message as a toast.
     */
    private fun TranslatePage(lang: String) {
        // The popup is closed before the page is read and the request is sent.
        FTranslatePopWin!!.dismiss()
        val strokes = JSONArray()
        // Each stroke becomes an array of [x, y] pairs. A stroke through (10, 20) and (11, 22)
        // becomes [[10.0,20.0],[11.0,22.0]], and a page with no lines sends an empty Strokes
        // array.
        for (line in FCurrentPage!!.lines) {
            val points = JSONArray()
            for (pt in line.points) {
                points.put(JSONArray().put(pt.X.toDouble()).put(pt.Y.toDouble()))
            }
            strokes.put(points)
        }
        // The body is built on the UI thread, so the worker thread uses only this finished JSON
        // and never touches FCurrentPage while drawing continues.
        val req = JSONObject().put("Lang", lang).put("Width", FCurrentPage!!.PageWidth)
                .put("Height", FCurrentPage!!.PageHeight).put("Strokes", strokes)
        // Network I/O runs on a separate thread because Android does not allow it on the main
        // thread. Results go back through runOnUiThread.
        Thread {
            var text: String? = null
            var errMsg: String? = null
            try {
                val connection = URL(HqWeClassConst.pageTranslateAPiUrl).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(req.toString().toByteArray(Charsets.UTF_8)) }
                val reply = JSONObject(connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
                // The reply must carry a boolean Result, Text when Result is true and ErrorMsg
                // when it is false. A missing field throws JSONException, which the catch below
                // handles like a network failure.
                if (reply.getBoolean("Result")) {
                    text = reply.getString("Text")
                } else {
                    errMsg = reply.getString("ErrorMsg")
                }
            } catch (e: Exception) {
                // Every exception ends here with one fixed message, including an HTTP error status
                // (HttpURLConnection's inputStream throws on one) and a reply that is not JSON.
                errMsg = "转文字失败"
            }
            runOnUiThread {
                // text is set only when Result is true, so each request ends in either the page
                // view or a toast, never both.
                if (text != null) {
                    startActivity(Intent(this, HqWeClassPageTranslateActivity::class.java).putExtra("text", text))
                } else {
                    Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Switches the board to the page and updates the background popup's colour and the
     * previous/next labels. It resets neither the recording nor the undo buttons, so InitWeClass
     * calls RefreshUndoRedoBtn itself.
     */
    fun SetPage(page: QhNotePage) {
        FCurrentPage = page
        FDrwBoardWithBgImg!!.SetPage(FCurrentPage)
        FBackgroundPopWin!!.setBackgroundColor(FCurrentPage!!.getBackColor())

        RefreshPreNextPageBtn()
    }

    /**
     * A label is blue when a neighbouring page exists and grey at either end. Only the colour
     * changes here.
     */
    private fun RefreshPreNextPageBtn() {
        FTxt_PrePage!!.setTextColor(
                if( this.FNoteFile!!.GetPrevPage(FCurrentPage!!.getGuid()) != null)
                    ContextCompat.getColor(this,R.color.light_blue)
                else
                    ContextCompat.getColor(this,R.color.light_gray)
        )

        FTxt_NextPage!!.setTextColor(
                if( this.FNoteFile!!.GetNextPage(FCurrentPage!!.getGuid()) != null)
                    ContextCompat.getColor(this,R.color.light_blue)
                else
                    ContextCompat.getColor(this,R.color.light_gray)
        )
    }

    /**
     * The enabled state follows the page's undo history. It is refreshed after each stroke's
     * actionUp and when the note is loaded.
     */
    fun RefreshUndoRedoBtn() {
        this.FImg_Undo!!.setEnabled(FCurrentPage!!.getCanUnDo())
        this.FImg_Redo!!.setEnabled(FCurrentPage!!.getCanReDo())
    }

    /**
     * Cancels the timer and drops the time recorder, so new strokes get no timing until recording
     * starts again. It shows zero as the time and builds a fresh MP3 recorder on the same
     * temporary path.
     */
    fun ResetNewPage() {
        getFHandler().removeCallbacks(TimerTask)
        FTimeRecorder = null
        FRecordingTime = 0
        FTxt_Time!!.text = QhDateUtils.formatTime(FRecordingTime / 1000)
        this.InitMp3Recorder()
    }

    /**
     * finish runs only after the note file is saved. While recording, it runs later from the
     * recorder's stopped callback; otherwise it runs at once. Callers put page changes and leaving
     * inside finish so the audio lands on the current page.
     */
    fun StopAndSaveAudio(finish:(() -> Unit)? = null) {
        if(FMp3Recorder!!.getCurrRecordStatus() == HqWeClassMp3Recorder.RecordStat.RECORDING) {
            FMp3Recorder!!.resolveStop(object : StopListener {
                override fun stopped() {
                    var file = File(FMp3RecordPath)
                    // A page that already has an audio resource id gets this segment appended to
                    // that resource, and the ?. skips the append if the id matches no resource.
                    // The first segment creates an Audio resource, registers its guid on the page
                    // and adds it to the file.
                    if(!TextUtils.isEmpty(FCurrentPage!!.getNoteAudioResId())){
                        var resource = FNoteFile!!.GetResByGuid(FCurrentPage!!.getNoteAudioResId())
                        resource?.AppendData(file)
                    }
                    else {
                        var resource = QhNoteResource(QhNoteResType.Audio)
                        resource.AddData(file)
                        FCurrentPage!!.AddResource(resource.getGuid())

                        FNoteFile!!.AddRes(resource)
                    }

                    // The length in milliseconds is cut to whole seconds before it is added. For
                    // example, 65400 ms adds 65 to the page's duration.
                    var duration = HqWeClassUtils.GetWeClassAudioFileDuration(file.absolutePath)
                    FCurrentPage!!.duration += (duration / 1000).toInt()

                    this@HqWeClassRecordActivity.FNoteFile!!.Save()
                    if (finish != null) {
                        finish()
                    }
                }
            })
        }
        else {
            FNoteFile!!.Save()
            if(finish != null) {
                finish()
            }
        }
    }

    /**
     * The toolbar's up arrow is turned off.
     */
    override fun SetContentView() {
        setContentView(R.layout.activity_weclass_record)
        SetupActionbar(R.id.toolbar)
        var actionbar = supportActionBar
        if (actionbar != null) {
            actionbar!!.setDisplayHomeAsUpEnabled(false)
        }
    }

    /**
     * Order matters: InitControls builds the views that SetPage in InitWeClass uses, and
     * InitDrawBoardEvent needs the board. If InitWeClass calls finish(), the remaining steps still
     * run, because finish() does not return from this method.
     */
    override fun SetupActivity() {
        InitControls()
        InitWeClass()
        InitDrawBoardEvent()
        InitMp3Recorder()
        InitMicoPhone()

        CheckMicoPhonePermission()
    }

    private fun InitDrawBoardEvent() {
        // Strokes are timed only while FTimeRecorder exists. Without it, start time and duration
        // are left alone. A stroke down at 12000 and up at 13500 gets a duration of 1500, in
        // GetRecordTime's units.
        FDrwBoardWithBgImg!!.GetDrawingBoard().setDrawEventListner(object : IQhBoardDrawListener{
            override fun actionDown(line: QhNoteLine?) {
                line?.let {
                    FTimeRecorder?.let {
                        line.setStartTime(FTimeRecorder!!.GetRecordTime())
                    }
                }
            }

            override fun actionUp(line: QhNoteLine?) {
                line?.let {
                    FTimeRecorder?.let {
                        line.setDuration(FTimeRecorder!!.GetRecordTime() - line.getStartTime())
                    }
                    // The undo and redo buttons are refreshed only for a non-null line, after the
                    // stroke has ended.
                    RefreshUndoRedoBtn()
                }
            }
        })

        bleDrawHandler = QhBleDrawHandler(FDrwBoardWithBgImg!!.GetDrawingBoard() as QhBleDrawHandler.IBleDrawable)
    }

    private fun InitMicoPhone() {
        FMicoPhonePlayer = HqWeClassMicoPhoneAnimation()
        // res is a drawable id and goes straight into the microphone image.
        FMicoPhonePlayer!!.onVolumeChanged = {
            res ->
            FImg_MicroPhone!!.setImageResource(res)
        }
    }

    private fun InitMp3Recorder() {
        // The file name is fixed, so every segment is recorded to the same temporary file.
        // StopAndSaveAudio passes it to the note resource when each segment stops.
        FMp3RecordPath = getExternalCacheDir().absolutePath + "/tempAudio.mp3"
        FMp3Recorder = HqWeClassMp3Recorder(FMp3RecordPath)
        FMp3Recorder!!.setOnRecordStatChanged(RecordStatusHandler(this))
        FMp3Recorder!!.setOnRecordErr(RecordErrorHandler(this))
    }

    private fun InitWeClass() {
        // The filePath and pageGuid extras choose the note file and the first page shown.
        var filePath = getIntent().getStringExtra("filePath")
        var selectedPageId = getIntent().getStringExtra("pageGuid")
        // If loading fails, FNoteFile stays null, no page is shown and the activity finishes, as
        // most methods here assert FNoteFile and FCurrentPage are non-null.
        try {
            FNoteFile = QhNoteFile.FromFile(filePath)
        } catch ( e: Exception) {

        }
        if (FNoteFile != null) {
            var file = FNoteFile

            var selectedPage = file!!.GetPageByGuid(selectedPageId)
            SetPage(selectedPage)

            RefreshUndoRedoBtn()
        } else {
            finish()
        }
    }

    /**
     * The stub is created once and then reused, so each call returns the same listener.
     */
    override fun getBleListener(): IHqBleListener.Stub {
        if (this.bleListener == null) {
            this.bleListener = BleListener()
        }
        return this.bleListener!!
    }

    /**
     * Removing TimerTask stops it from running against views that are being destroyed. The
     * animation is stopped only if it is playing.
     */
    override fun onDestroy() {
        getFHandler()!!.removeCallbacks(TimerTask)
        if (FMicoPhonePlayer!!.IsPlaying) {
            FMicoPhonePlayer!!.Stop()
        }
        super.onDestroy()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * super.onBackPressed runs only after the audio has been saved, through the wrapper's
     * continuation.
     */
    override fun onBackPressed() {
        StopAndSaveAudio(HqWeClassRecordActivityOnBackPressed1(this, { super.onBackPressed() }))
    }

    /**
     * The screen stays on while the pen is connected. On disconnect, the pen popup's disconnect
     * option is hidden and drawing returns to touch input. The Bluetooth icon's enabled state
     * follows the connection in both cases.
     */
    public override fun onBleConnectChanged(connected: Boolean) {
        if (connected) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            //断开连接
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            FPenPopupWin!!.setDisconnectVisibility(View.GONE)
            FDrwBoardWithBgImg!!.GetDrawingBoard().setDrawTool(QhDrawType.TouchPen)
        }
        FImg_Bluetooth!!.setEnabled(connected)
    }

    /**
     * Every callback moves its work to the main thread, through runOnUiThread or the handler,
     * before touching views.
     */
    inner class BleListener: QhBleListener() {
        val activity: HqWeClassRecordActivity get() = this@HqWeClassRecordActivity

        /**
         * The int is compared with enum ordinals, so it must follow QhNoteBoardState's declaration
         * order. Other states are ignored.
         */
        override fun OnStateChanged(state: Int) {
            if(state == QhNoteDevice.QhNoteBoardState.STATE_CONNECTED.ordinal)
                this@HqWeClassRecordActivity.runOnUiThread(StateConnectedTask(this))
            else if(state == QhNoteDevice.QhNoteBoardState.STATE_DISCONNECTED.ordinal)
                this@HqWeClassRecordActivity.runOnUiThread(StateDisconnectedTask(this))
        }

        override fun OnPenAction(penAction: Int) {
            // On Down the board switches to BlueToothPen before the check, so a Down never runs
            // penActionTask. Other actions run it only while the board is not in BlueToothPen
            // mode, for example after a disconnect has switched it to TouchPen.
            if(penAction == QhNoteDevice.QhNotePenAction.Down.ordinal) {
                getFHandler().post(ShowDisconnectTask(this))
            }
            //子线程——>主线程
            val penActionTask = PenActionTask(this, penAction)
            this@HqWeClassRecordActivity.runOnUiThread {
                if(penAction == QhNoteDevice.QhNotePenAction.Down.ordinal) {
                    FDrwBoardWithBgImg!!.GetDrawingBoard().setDrawTool(QhDrawType.BlueToothPen)
                }
                if(FDrwBoardWithBgImg!!.GetDrawingBoard().getDrawTool() != QhDrawType.BlueToothPen) {
                    penActionTask.run()
                }
            }

        }

        override fun OnDataReceived(data: String?, num: Int) {
            // data!! throws on the calling thread when data is null, before anything is posted.
            this@HqWeClassRecordActivity.runOnUiThread(OnDataReceivedTask(this, data!!, num))
        }

        override fun OnShouldTurnPage() {
            this@HqWeClassRecordActivity.runOnUiThread(ShouldTurnPageTask(this))
        }
    }

    private var bleListener: IHqBleListener.Stub? = null

    /**
     * The board colour is made transparent so the image shows through. The page's old image is
     * removed before the new file is added as a resource. file must not be null.
     */
    fun setBackgroundImg(file: File?) {
        FDrwBoardWithBgImg!!.GetDrawingBoard().setBackgroundColor(Color.TRANSPARENT)
        FCurrentPage!!.RemoveBackImage()

        var bmpResource = FNoteFile!!.AddRes(file!!.absolutePath)
        FCurrentPage!!.SetBackImage(bmpResource.getGuid())
        FDrwBoardWithBgImg!!.RefreshBackImage(FCurrentPage)
        FDrwBoardWithBgImg!!.invalidate()
    }

    /**
     * The codes match TryToChooseImage (11) and TryToTakeCamera (12). Other codes only reach
     * super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val requestPick: Int = 11
        val requestTack: Int = 12
        when(requestCode) {
            requestPick -> {
                // The picker returns no data when the user cancels
                if (resultCode == Activity.RESULT_OK && data != null && data.data != null) {
                    var backImagePath: Uri = data.data!!

                    // Content URIs are resolved to a file path first, file URIs give their path,
                    // and any other URI string is used directly as the path.
                    if(backImagePath.toString().startsWith("content://")) {
                        backImagePath = Uri.parse(QhUriUtils.getFilePathFromUri(this, backImagePath))
                    } else if ("file" == backImagePath.scheme && backImagePath.path != null) {
                        backImagePath = Uri.parse(backImagePath.path)
                    }
                    setBackgroundImg(File(backImagePath.toString()))
                }
            }
            requestTack -> {
                // A cancelled capture, or a file that was never written, leaves the background
                // unchanged.
                if (resultCode == Activity.RESULT_OK && FTakeCameraFile!!.exists()) {
                    setBackgroundImg(FTakeCameraFile)
                }
            }
        }

        // super runs for every request code, including the two handled above.
        super.onActivityResult(requestCode, resultCode, data)
    }
}
