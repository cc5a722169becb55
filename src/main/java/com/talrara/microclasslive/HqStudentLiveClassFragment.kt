/*
 * Runs the student side of a live class: it mirrors a remote teaching page onto a drawing board
 * and sends the student's own strokes and page actions back to the class. QhMicroClassClient
 * carries page traffic both ways, and HqLiveClassVoice carries the audio links. InitControls must
 * run first, because it builds the board and then the client, which binds an empty one-page note
 * file. Connect then starts the voice layer, opens the page socket only once voice reports
 * connected, and starts the voice watchdog. Remote page events arrive on FCmdListener, which
 * replaces or edits the shared FCurrentPage and FNoteFile and posts drawing work to the activity's
 * UI thread.
 */
package com.talrara.microclasslive

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import com.talrara.ble.core.QhNoteDevice
import com.talrara.heqia.base.HqUserBase
import com.talrara.hqcommon.HqBaseFragmentV4
import com.talrara.microclasslive.classes.QhLiveClass
import com.talrara.microclasslive.classes.QhMicroClassClient
import com.talrara.microclasslive.classes.QhNoteLiveTextMsg
import com.talrara.microclasslive.classes.QhStudent
import com.talrara.microclasslive.socket.QhMicroClassBaseSocket
import com.talrara.microclasslive.voice.HqLiveClassVoice
import com.melnoto.qhnote.Base.QhNoteResType
import com.melnoto.qhnote.Bean.QhNoteFile
import com.melnoto.qhnote.Bean.QhNoteLine
import com.melnoto.qhnote.Bean.QhNoteMeta
import com.melnoto.qhnote.Bean.QhNotePage
import com.melnoto.qhnote.Bean.QhNoteResource
import com.melnoto.qhnote.Control.QhBleDrawHandler
import com.melnoto.qhnote.Control.QhDrawType
import com.melnoto.qhnote.Control.QhSimpleDraweeBoard
import com.melnoto.qhnote.Interface.IQhBoardDrawListener
import org.xutils.common.Callback
import org.xutils.image.ImageOptions
import org.xutils.x
import java.io.File
import java.util.Timer
import java.util.TimerTask

class HqStudentLiveClassFragment : HqBaseFragmentV4 {
    private var FSelf: HqUserBase? = null
    private var FTeacherId: String? = null
    private var Guid :String=""

    constructor() : super() {}
    /**
     * The guid is held until the page socket connects, and is then sent with the page request so
     * the server knows which page to return.
     */
    constructor(self: HqUserBase, teacherId: String,guid:String) : super() {
        FSelf = self
        FTeacherId = teacherId
        this.Guid=guid
    }

    private val FHandler: Handler = Handler()
    private var FImgRatio: Float = 1f
    private var FDrawBoard: QhSimpleDraweeBoard? = null
    private var FPnlDocument: LinearLayout? = null

    /**
     * The pen setters only forward to the drawing board, so they need InitControls to have run
     * first, or FDrawBoard!! throws.
     */
    var PenColor = Color.BLUE
        set(value) {
            field = value
            FDrawBoard!!.GetDrawingBoard().setPenColor(value)
        }
    var PenSize = 1
        set(value) {
            field = value
            FDrawBoard!!.GetDrawingBoard().setPenSizeLevel(value)
        }
    /**
     * Unlike the pen setters, this also tells the class about the new colour, so it needs the
     * client from InitStudentClient.
     */
    var BackgroundColor = 0xFFFFFF
        set(value) {
            field = value
            FDrawBoard!!.GetDrawingBoard().setBackgroundColor(value)
            FStudentClient!!.SendPageColorCmd(field)
        }

    // Setting a file loads it as the page background and sends it to the class; the file itself is not kept
    var BackgroundImg: File? = null
        set(value) {
            // The old back image is dropped before the file is added as a new resource, so the
            // page holds one background guid at a time.
            FCurrentPage!!.RemoveBackImage()
            val res = FNoteFile!!.AddRes(value!!.absolutePath)
            FCurrentPage!!.SetBackImage(res.guid)
            val bitmap = res.AsBitmap()
            // The width/height ratio is kept for display; a 1600x1200 image gives 1.333.
            FImgRatio = bitmap.width * 1f / bitmap.height
            FDrawBoard!!.RefreshBackImage(FCurrentPage)
            FStudentClient!!.SendPageBackImage(FCurrentPage)
        }

    private var FTimer: Timer? = null
    private var FStartTime: Long = 0

    private var bleDrawHandler: QhBleDrawHandler? = null
    private var FStudentClient: QhMicroClassClient? = null
    private var FLiveClassVoice: HqLiveClassVoice? = null
    protected var FCurrentPage: QhNotePage? = null
    protected var FNoteFile: QhNoteFile? = null
    /**
     * Several of these callbacks are invoked straight from listener code, not inside
     * runOnUiThread, so they run on whichever thread the client or timer uses.
     */
    var OnStatusChanged: ((ClassLiveStatus) -> Unit)? = null
    var OnReceivedRemotePage: (() -> Unit)? = null
    var OnConnected: (() -> Unit)? = null
    var OnDisconnected: (() -> Unit)? = null
    var OnNeedStudentInfo: (() -> QhStudent)? = null
    var OnCanLinkStudent: (() -> Boolean)? = null
    var OnClassEnd: (() -> Unit)? = null
    var OnClassInfo: ((QhLiveClass?) -> Unit)? = null
    var OnClassTimer: ((Long, Long) -> Unit)? = null
    var OnUserLogin: ((String) -> Unit)? = null
    var OnUserLogout: ((String) -> Unit)? = null
    var OnTextMsgReceived: ((QhNoteLiveTextMsg) -> Unit)? = null
    var OnVoiceInited: (() -> Unit)? = null

    val drawHandler: QhBleDrawHandler?
        get() = bleDrawHandler

    override fun OnPermissionGranted(permission: String) {

    }

    /**
     * Receives every command the page client decodes; the handlers that touch the page or board
     * wrap their work in activity.runOnUiThread.
     */
    private val FCmdListener = object : QhMicroClassClient.IQhMicroClassCmdListner {

        // On the first played line, the current page is bound to the board once before lines are
        // appended to it.
        private var isFirst = true

        override fun OnNoteReset() {
            FCurrentPage!!.Clear()
        }

        override fun OnWriteLog(log: String) {

        }

        override fun OnStudentsInfo(studs: MutableList<QhStudent>?) {

        }

        override fun OnStopSpeaking() {

        }

        override fun OnStatusTextChanged(text: String?) {

        }

        override fun OnNoteCmdReceived(cmd: String?) {

        }

        override fun OnPlayEnd() {
            OnClassEnd?.invoke()
        }

        override fun OnPlayError() {

        }

        override fun OnFirstPageReady() {
            OnStopSpeaking()
        }

        override fun OnMp3FramesFromChannle2(ss: ShortArray?) {

        }

        override fun OnMp3FramesFromChannel1(ss: ShortArray?) {

        }

        // The teacher's voice link is always dropped, while another user's link is dropped only
        // when OnCanLinkStudent is set and returns true. The peer key "@userId@selfName@" matches
        // the one used on login.
        override fun OnUserLogout(userId: String) {
            if (userId == FTeacherId) {
                FLiveClassVoice!!.UnlinkVoice("@$userId@${FSelf!!.Name}@")
            } else if (OnCanLinkStudent != null) {
                if (OnCanLinkStudent!!.invoke()) {
                    FLiveClassVoice!!.UnlinkVoice("@$userId@${FSelf!!.Name}@")
                }
            }
            OnUserLogout?.invoke(userId)
        }

        // Undo is skipped when the page has no lines, so an extra remote undo does nothing.
        override fun OnUndoCmd() {
            activity.runOnUiThread {
                if (FCurrentPage != null) {
                    if (FCurrentPage!!.lines.size > 0) {
                        FCurrentPage!!.UnDo()
                        FDrawBoard!!.GetDrawingBoard().ReDraw()
                    }
                }
            }
        }

        override fun OnClassInfoChanged(qlc: QhLiveClass?) {
            OnClassInfo?.invoke(qlc)
        }

        override fun OnNewMeta(meta: QhNoteMeta?) {
            activity.runOnUiThread {
                FNoteFile!!.SetMeta(meta)
            }
        }

        // The received page becomes the shared current page and note file, so later local sends
        // and edits act on it. Its resIds are cleared before it is shown.
        override fun OnNewPage(page: QhNotePage?) {
            activity.runOnUiThread {
                OnReceivedRemotePage?.invoke()
                FCurrentPage = page!!
                FNoteFile = page.noteFile
                FCurrentPage!!.resIds.clear()
                FDrawBoard!!.SetPage(page)
            }
        }

        override fun OnPageColorChanged(color: Int) {
            activity.runOnUiThread {
                FDrawBoard!!.setBackgroundColor(color)
            }
        }

        override fun OnPlayLine(line: QhNoteLine?) {
            activity.runOnUiThread {
                if (isFirst) {
                    isFirst = false
                    FDrawBoard!!.SetPage(FCurrentPage)
                }

                FDrawBoard!!.GetDrawingBoard().Addline(line)
            }
        }

        override fun OnRedoCmd() {
            activity.runOnUiThread {
                if (FCurrentPage != null) {
                    if (FCurrentPage!!.canReDo) {
                        FCurrentPage!!.ReDo()
                        FDrawBoard!!.RefreshPage(FCurrentPage)
                    }
                }
            }

        }

        // Any existing back image resource is removed from the note file before the new one is
        // registered. Image resources are decoded right away, while Other resources are treated as
        // a URL and loaded asynchronously.
        override fun OnGetImageRes(res: QhNoteResource?) {
            activity.runOnUiThread {
                if (FCurrentPage!!.backImageRes != null) {
                    FCurrentPage!!.noteFile.RemoveRes(FCurrentPage!!.backImageRes)
                }
                if (res != null) {
                    FCurrentPage!!.noteFile.AddRes(res)
                    FCurrentPage!!.AddResource(res.guid)
                    if (res.type == QhNoteResType.Image) {
                        val bp = res.AsBitmap()
                        // The ratio comes from the decoded bitmap; 800x600 gives 1.333.
                        FImgRatio = 1f * bp!!.width / bp.height
                        FDrawBoard!!.setBackImage(bp)
                        FDrawBoard!!.GetDrawingBoard().setPage(FCurrentPage)
                        FDrawBoard!!.GetDrawingBoard().invalidate()
                    } else if(res.type == QhNoteResType.Other) {
                        // The resource data holds the image URL
                        val url = String(res.FResData, Charsets.UTF_8)
                        this.OnGetImageUrlRes(url)
                    }

                }
            }
        }

        // Loads the image through xUtils. The bitmap is applied on the UI thread, and errors or
        // cancellation are ignored, so the previous background stays.
        fun OnGetImageUrlRes(imgurl:String) {
            x.image().loadDrawable(imgurl, ImageOptions.DEFAULT, object : Callback.CommonCallback<Drawable> {
                override fun onSuccess(result: Drawable?) {
                    if (result != null) {
                        val bp = (result as BitmapDrawable).bitmap
                        activity.runOnUiThread {
                            FImgRatio = 1f * bp.width / bp.height
                            FDrawBoard!!.setBackImage(bp)
                            FDrawBoard!!.GetDrawingBoard().setPage(FCurrentPage)
                            FDrawBoard!!.GetDrawingBoard().invalidate()
                        }
                    }
                }

                override fun onFinished() {
                }

                override fun onCancelled(cex: Callback.CancelledException?) {
                }

                override fun onError(ex: Throwable?, isOnCallback: Boolean) {
                }
            })
        }

        override fun OnAskQuestion(question: String?) {
            activity.runOnUiThread {
                AlertDialog.Builder(activity)
                        .setTitle("问题：$question")
                        .setPositiveButton("回答") { dialog, which ->

                        }
                        .setNegativeButton(R.string.cancel, null)
                        .create().show()
            }
        }

        // Mirrors OnUserLogout: the teacher is always linked, and other users are linked only when
        // OnCanLinkStudent allows it.
        override fun OnUserLogin(userId: String) {
            if (userId == FTeacherId) {
                FLiveClassVoice!!.LinkVoice("@$userId@${FSelf!!.Name}@")
            } else if (OnCanLinkStudent != null) {
                if (OnCanLinkStudent!!.invoke()) {
                    FLiveClassVoice!!.LinkVoice("@$userId@${FSelf!!.Name}@")
                }
            }
            OnUserLogin?.invoke(userId)
        }


        override fun OnTextMsgReceived(msg: QhNoteLiveTextMsg?) {
            if (msg != null) {
                OnTextMsgReceived?.invoke(msg)
            }
        }

        override fun OnAcceptSpeaking(userId: String?) {

        }

        override fun OnClear() {
            activity.runOnUiThread {
                FCurrentPage!!.Clear()
                FDrawBoard!!.GetDrawingBoard().ReDraw()
            }
        }

        // The page is cleared on the calling thread, and only the redraw is posted to the UI
        // thread.
        override fun OnTurnPage() {
            OnReceivedRemotePage?.invoke()
            FCurrentPage!!.Clear()
            activity.runOnUiThread {
                FDrawBoard!!.GetDrawingBoard().ReDraw()
            }
        }

        override fun OnUpdate(curr: Int, count: Int) {

        }

        // Voice signals are handled only when the peer id contains this user's "@name@" segment,
        // the same form that LinkVoice and UnlinkVoice use.
        override fun OnXmppVoiceRequestCmd(userId: String, json: String, isReq: Boolean) {
            if (userId.contains("@${FSelf!!.Name}@")) {
                FLiveClassVoice!!.ReceiveVoiceSignal(userId, json, isReq)
            }
        }
    }


    /**
     * Each finished stroke is sent to the class on pen-up; pen-down sends nothing.
     */
    private val FDrawboadListener = object : IQhBoardDrawListener {
        override fun actionUp(newline: QhNoteLine?) {
            if (newline != null) {
                FStudentClient!!.SendLine(newline)
            }
        }

        override fun actionDown(line: QhNoteLine?) {
        }
    }


    /**
     * OnNeedStudentInfo may be unset, in which case the page request goes out with a null student.
     * The class timer starts on every connect and stops on disconnect.
     */
    private val FConnectListener = object : QhMicroClassBaseSocket.IQhMicroConnectListner {
        override fun OnConnected() {
            OnConnected?.invoke()
            val stu = OnNeedStudentInfo?.invoke()
            Log.e("StudentLiveFragment","Guid:$Guid")
            FStudentClient!!.SendPageRequestCmd(Guid, stu)
            StartClassTimer()
        }

        override fun OnDisConnected() {
            OnDisconnected?.invoke()
            StopClassTimer()
        }
    }

    /**
     * Sends to "[all]" unless a recipient is given, and does nothing before InitStudentClient has
     * created the client.
     */
    fun SendTextMsg(text: String, from: String, to: String = "[all]") {
        if (FStudentClient != null) {
            FStudentClient!!.SendTextMsg(text, from, to)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment instance is kept across configuration changes, so the client, voice object
        // and page survive them.
        this.retainInstance = true
    }

    override fun onDestroy() {
        // Removes pending CheckVoice posts, so the watchdog stops with the fragment.
        FHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun getViewResourceId(): Int {
        return R.layout.fragment_student_live_class
    }

    /**
     * The first tick comes after 1 s and then every 1 s on the Timer thread. Each tick passes the
     * start time and the elapsed milliseconds, for example (start, 5000) after five seconds.
     */
    private fun StartClassTimer() {
        FStartTime = System.currentTimeMillis()
        FTimer = Timer()

        FTimer!!.schedule(object : TimerTask() {
            override fun run() {
                if (OnClassTimer != null) {
                    OnClassTimer!!.invoke(FStartTime, System.currentTimeMillis() - FStartTime)
                }
            }
        }, 1000, 1000)

    }

    /**
     * If no timer was ever started, the null assertion throws and is caught, so calling this early
     * is harmless.
     */
    private fun StopClassTimer() {
        try {
            FTimer!!.cancel()
        } catch (e: Exception) {

        }
    }

    fun setDrawMode(drawType: QhDrawType) {
        FDrawBoard!!.GetDrawingBoard().setDrawTool(drawType)
    }


    // Every 2 s, restarts the voice link while the page server is connected
    private fun CheckVoice() {
        FHandler.postDelayed({
            if (FStudentClient != null
                    && FStudentClient!!.isPageServerConnected
                    && FLiveClassVoice != null
                    && !FLiveClassVoice!!.IsConnected()) {
                FLiveClassVoice!!.InitApp()
            }
            CheckVoice()
        }, 2000)
    }

    /**
     * Needs FDrawBoard, so InitControls calls it only after the board is found. The new note file
     * starts with a single empty page that stays current until a remote page replaces it.
     */
    private fun InitStudentClient() {
        FStudentClient = QhMicroClassClient()
        FStudentClient!!.setFConnectListner(FConnectListener)
        FStudentClient!!.registerCmdListner(FCmdListener)

        FNoteFile = QhNoteFile(QhNoteMeta())
        FCurrentPage = QhNotePage(FNoteFile)
        FNoteFile!!.AddPage(FCurrentPage)
        FDrawBoard!!.SetPage(FCurrentPage)
    }

    override fun InitControls(view: View) {
        FDrawBoard = view.findViewById<View>(R.id.drawboard) as QhSimpleDraweeBoard
        FDrawBoard!!.GetDrawingBoard()!!
                .setDrawEventListner(FDrawboadListener)
        FDrawBoard!!.GetDrawingBoard()!!.setDisplayCursor(true)

        // The BLE draw handler writes straight to the drawing board, which must implement
        // IBleDrawable for this cast.
        bleDrawHandler = QhBleDrawHandler(FDrawBoard!!.GetDrawingBoard() as QhBleDrawHandler.IBleDrawable)


        FPnlDocument = view.findViewById<View>(R.id.pnl_document) as LinearLayout

        InitStudentClient()
    }

    override fun OnBackKeyPressed(): Boolean {
        return false
    }

    fun RefreshBackImage() {
        FDrawBoard!!.RefreshBackImage(FCurrentPage)
    }

    fun SendRequestSpeak(studentId: String) {
        FStudentClient!!.SendRequestSpeak(studentId)
    }

    /**
     * Applies the redo locally, tells the class, then redraws; with no current page nothing is
     * sent.
     */
    fun Redo() {
        if (FCurrentPage != null) {
            FCurrentPage!!.ReDo()
            FStudentClient!!.SendRedoCmd()
            FDrawBoard!!.GetDrawingBoard().ReDraw()
        }
    }

    fun Undo() {
        if (FCurrentPage != null) {
            FCurrentPage!!.UnDo()
            FStudentClient!!.SendUndoCmd()
            FDrawBoard!!.GetDrawingBoard().ReDraw()
        }

    }

    /**
     * Acts only while the tool is not yet BlueToothPen. A Down switches to it, after which later
     * actions are ignored here. An Up seen before that switch calls onBlePenUp.
     */
    fun OnPenAction(action: QhNoteDevice.QhNotePenAction) {
        val pad = FDrawBoard!!.GetDrawingBoard()
        if (pad.drawTool != QhDrawType.BlueToothPen) {
            activity.runOnUiThread {
                if (action == QhNoteDevice.QhNotePenAction.Down) {
                    pad.drawTool = QhDrawType.BlueToothPen
                } else if (action == QhNoteDevice.QhNotePenAction.Up) {
                    pad.onBlePenUp()
                }
            }
        }
    }

    /**
     * Resets the board colour to 0 and sends the whole page with SendNewPageCmd, so the class
     * receives the page without its back image.
     */
    fun RemoveBackImg() {
        FDrawBoard!!.GetDrawingBoard().setBackgroundColor(0)
        FCurrentPage!!.RemoveBackImage()
        FDrawBoard!!.RefreshBackImage(FCurrentPage)
        FDrawBoard!!.invalidate()
        FStudentClient!!.SendNewPageCmd(FCurrentPage)
    }

    enum class ClassLiveStatus {
        listen,
        write
    }

    /**
     * Clears and redraws locally before telling the class, so the student sees the blank page at
     * once.
     */
    fun TurnPage() {
        FCurrentPage!!.Clear()
        FDrawBoard!!.GetDrawingBoard().ReDraw()
        FStudentClient!!.SendTurnPageCmd()
    }

    /**
     * The socket connect is deferred into the voice-connected callback, so the page link opens
     * only after voice is up, and the watchdog starts with it.
     */
    fun Connect(url: String, pagePort: Int) {
        InitLiveClassVoice {
            FStudentClient!!.connect(url, pagePort)
            CheckVoice()
        }
    }

    /**
     * Voice signalling produced locally is relayed through the page client as an XMPP voice
     * request command. OnVoiceInited fires on every relayed signal, not only the first.
     */
    fun InitLiveClassVoice(connected: () -> Unit) {
        FLiveClassVoice = HqLiveClassVoice(context)
        FLiveClassVoice!!.SetOnConnectedListener(connected)
        FLiveClassVoice!!.InitApp()
        FLiveClassVoice!!.InitEventBroadcast { peerid: String, json: String, isReq: Boolean ->
            FStudentClient!!.SendXmppVoiceRequestCmd(peerid, json, isReq)
            OnVoiceInited?.invoke()
        }
    }

    /**
     * Exceptions are swallowed, including when voice was never initialised.
     */
    fun CloseRemoteVoice() {
        try {
            FLiveClassVoice!!.CloseRemoteVoice()
        } catch (e: Exception) {
        }
    }

    fun OpenRemoteVoice() {
        FLiveClassVoice!!.OpenRemoteVoice()
    }

    fun OpenVoice() {
        FLiveClassVoice!!.OpenVoice()
    }

    fun CloseVoice() {
        FLiveClassVoice!!.CloseVoice()
    }

    /**
     * Reports only that the voice object exists, not that it is connected; IsVoiceConnected checks
     * that.
     */
    fun IsVoiceInited(): Boolean {
        return FLiveClassVoice != null
    }

    fun IsVoiceConnected(): Boolean {
        return FLiveClassVoice != null && FLiveClassVoice!!.IsConnected()
    }

    fun IsConnected(): Boolean {
        return if (FStudentClient == null) false else FStudentClient!!.isPageServerConnected
    }

    /**
     * canWrite=false makes the board click-through, so touches pass to whatever lies beneath it.
     */
    fun SetDrawboardCanWrite(canWrite: Boolean) {
        if (FDrawBoard != null) {
            if (FDrawBoard!!.GetDrawingBoard() != null) {
                FDrawBoard!!.GetDrawingBoard().setClickThrough(!canWrite)
            }

        }
    }

    fun Clear() {
        FCurrentPage!!.Clear()
        FDrawBoard!!.GetDrawingBoard().ReDraw()
        FStudentClient!!.SendClearCmd()
    }

    fun IsRemoteVoiceMute(): Boolean {
        return FLiveClassVoice!!.IsRemoteVoiceMute()
    }

    fun IsLocalVoiceMute(): Boolean {
        return FLiveClassVoice!!.IsLocalVoiceMute()
    }

    fun GetCurrentPage(): QhNotePage =  FCurrentPage!!

    /**
     * Fires OnDisconnected itself after closing, so listeners are told even if the connect
     * listener does not report it.
     */
    fun EndClass() {
        FStudentClient!!.closeSocket()
        FStudentClient!!.DisConnect()
        OnDisconnected?.invoke()
    }

    /**
     * Pending watchdog posts are removed first so CheckVoice cannot restart voice once it has been
     * stopped. The socket is then closed and the timer cancelled.
     */
    fun stop(){
        FHandler.removeCallbacksAndMessages(null)
        FLiveClassVoice?.UnlinkAllVoice()
        FLiveClassVoice?.Stop()
        EndClass()
        StopClassTimer()
    }

    /**
     * Lines are added and drawn locally, then sent one SendLine at a time, in list order; an empty
     * list only triggers a redraw.
     */
    fun AddLines(lines: List<QhNoteLine>) {
        FCurrentPage!!.AddLines(lines)
        FDrawBoard!!.GetDrawingBoard().ReDraw()
        if (FCurrentPage!=null) {
            for (line in lines) {
                FStudentClient!!.SendLine(line)
            }
        }
    }
}
