/*
 * Runs the teacher's side of a live class: a note drawing board whose strokes, page changes and
 * background images are sent through a QhPushStreamClient, plus a HqLiveClassVoice voice session.
 * InitControls must run first, because it binds the board and creates the client with a blank
 * one-page note file. Connect then starts voice, and only once voice reports connected does it
 * open the page socket and start the voice watchdog. Local edits always change the board, but they
 * are sent to the remote side only while the class status is InProcessing. Commands pushed from
 * the remote side are applied to the same FCurrentPage and board on the UI thread.
 */
package com.talrara.microclasslive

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
import com.talrara.microclasslive.classes.QhNoteLiveTextMsg
import com.talrara.microclasslive.classes.QhPushStreamClient
import com.talrara.microclasslive.classes.QhStudent
import com.talrara.microclasslive.classes.QhTeacher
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
import com.melnoto.qhnote.Control.QhNoteDrawingBoardWithBgImg
import com.melnoto.qhnote.Interface.IQhBoardDrawListener
import java.io.File
import java.util.Timer
import java.util.TimerTask
import org.xutils.common.Callback
import org.xutils.image.ImageOptions
import org.xutils.x

class HqTeacherLiveClassFragment : HqBaseFragmentV4 {


    /**
     * Starts at Ready. BeginClass and Resume set InProcessing, Pause sets Paused, and ClassEnd
     * sets End. Only InProcessing lets drawing, undo, redo, clear and page commands be sent.
     */
    enum class HqClassStatus {
        Ready, InProcessing, Paused, End
    }

    private var FDrawBoard: QhNoteDrawingBoardWithBgImg? = null
    protected var FCurrentPage: QhNotePage? = null
    protected var FNoteFile: QhNoteFile? = null
    private var FTeacherClient: QhPushStreamClient? = null
    private var FLiveClassVoice:HqLiveClassVoice?=null
    private var FClassStatus: HqClassStatus = HqClassStatus.Ready
    //必须外部设定的自己的信息
    private var FSelf: HqUserBase? = null
    private var FPnlDocument: LinearLayout? = null
    /**
     * Sent with SendPagePushCmd when the page socket connects. It stays empty if the no-argument
     * constructor is used.
     */
    private var Guid:String = ""
    /**
     * Width divided by height of the latest background bitmap, e.g. 800×600 gives 1.333.
     */
    private var FImgRatio = 1.0f

    constructor(self: HqUserBase, guid:String):super(){
        FSelf=self
        Guid=guid
    }
    /**
     * Leaves FSelf null and Guid empty. The voice handlers dereference FSelf with !!, so FSelf
     * must be set before users log in or voice signals arrive.
     */
    constructor():super(){

    }

    /**
     * 初始化直播音频
     */
    fun InitLiveClassVoice(connected:()->Unit){
        // Outbound voice signalling is relayed through FTeacherClient as XMPP voice commands, so
        // InitControls must already have created the client before the voice emits events.
        FLiveClassVoice= HqLiveClassVoice(context)
        FLiveClassVoice!!.SetOnConnectedListener(connected)
        FLiveClassVoice!!.InitApp()
        FLiveClassVoice!!.InitEventBroadcast {
            peerid, json, isMobile ->
                FTeacherClient!!.SendXmppVoiceRequestCmd(peerid,json,isMobile)
        }
    }
    /**
     * 连接到服务器
     */
    fun Connect(url:String, pageport:Int){
        // Opening the page socket waits for the voice connected callback, so the page link and
        // CheckVoice only start after voice is up.
        InitLiveClassVoice {
            FTeacherClient!!.connect(url,pageport)
            CheckVoice()
        }
    }

    /**
     * 同意连接成功了
     */
    var OnConnected:(()->Unit)? = null
    /**
     * 教师断开了连接
     */
    var OnDisconnected:(()->Unit)? = null
    /**
     * 计时器进行动作
     */
    var OnClassTimer:((start:Long,duration:Long)->Unit)? = null
    /**
     * 上课状态改变
     */
    var OnStatusChanged:((status:HqClassStatus)->Unit)? = null
    /**
     * 需要设置老师的信息
     */
    var OnNeedTeacherInfo:(()-> QhTeacher)? = null
    /**
     * 获得了学生信息
     */
    var OnGetStudentInfo:((studentlist:List<QhStudent>)->Unit)? = null
    /**
     * 学生传递了文字消息
     */
    var OnTextMsgReceived:((msg: QhNoteLiveTextMsg)->Unit)? = null
    /**
     * 获取了远程的页
     */
    var OnReceivedRemotePage:(()->Unit)? = null

    var BackgroundColor:Int = 0xFFFFFF
        set(value) {
            field = value
            // The board and the remote side both need InitControls to have run; the initial value
            // is not applied to the board until the property is set.
            FDrawBoard!!.GetDrawingBoard().setBackgroundColor(value)
            FTeacherClient!!.SendPageColorCmd(field)
        }

    /**
     * 停止进程
     */
    fun stop(){
        // Only voice links are torn down here; the page socket stays open until DisConnect.
        FLiveClassVoice?.UnlinkAllVoice()
        FLiveClassVoice?.Stop()
    }

    fun RemoveBackImg(){
        FDrawBoard!!.GetDrawingBoard().setBackgroundColor(0)
        FCurrentPage!!.RemoveBackImage()
        FDrawBoard!!.RefreshBackImage(FCurrentPage)
        FDrawBoard!!.invalidate()
        // Resends the whole page whatever the class status is, unlike NewPage, which is limited to
        // InProcessing.
        FTeacherClient!!.SendNewPageCmd(FCurrentPage)
    }

    val ClassStatus: HqClassStatus
        get() = FClassStatus

    /**
     * The start command goes out before the status change, so OnStatusChanged listeners see
     * InProcessing only after remote clients were told. The timer restarts from now.
     */
    fun BeginClass() {
        FTeacherClient!!.SendStartCmd()
        setClassStatus(HqClassStatus.InProcessing)
        StartClassTimer()
    }

    /**
     * Only the local status changes; nothing is sent. While Paused, edits stay on the local board.
     */
    fun Resume() {
        setClassStatus(HqClassStatus.InProcessing)
    }

    fun Pause() {
        setClassStatus(HqClassStatus.Paused)
    }

    fun ClassEnd() {
        // The timer sees End on its next tick and cancels itself. The socket is closed 2000 ms
        // later on FHandler.
        FTeacherClient!!.SendEndCmd()
        setClassStatus(HqClassStatus.End)
        FHandler.postDelayed({
            DisConnect()
        }, 2000)
    }

    /**
     * Created in InitControls around the drawing board; null before that.
     */
    private var bleDrawHandler:QhBleDrawHandler?=null

    val DrawHandler:QhBleDrawHandler?
        get()=bleDrawHandler

    /**
     * The board must be found before InitTeacherClient, which binds the new page to FDrawBoard.
     */
    override fun InitControls(view: View) {
        FDrawBoard = view.findViewById(R.id.drawboard) as QhNoteDrawingBoardWithBgImg
        FDrawBoard!!.GetDrawingBoard().setDrawEventListner(FDrawingEventListener)
        FDrawBoard!!.GetDrawingBoard().setClickThrough(false)
        FDrawBoard!!.GetDrawingBoard().setDisplayCursor(true)
        bleDrawHandler = QhBleDrawHandler(FDrawBoard!!.GetDrawingBoard())
        FPnlDocument = view.findViewById(R.id.pnl_document) as LinearLayout
        InitTeacherClient()
    }

    override fun getViewResourceId(): Int {
        return R.layout.fragment_teacher_live_class
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment instance, and with it the client, voice session and page, is kept across
        // activity recreation.
        retainInstance = true
    }

    override fun onDestroy() {
        // Stops the voice watchdog on its next scheduled run and the class timer, but closes
        // neither the page socket nor voice.
        FVoiceCheckStopped = true
        FClassTimer?.cancel()
        super.onDestroy()
    }

    override fun OnBackKeyPressed(): Boolean {
        return false
    }

    override fun OnPermissionGranted(permission: String) {
    }

    private fun CheckVoice(){
        FHandler.postDelayed({
            if (FVoiceCheckStopped) return@postDelayed
            // Reschedules itself every 2000 ms until the fragment is destroyed. It restarts the voice app
            // only while the page socket is up and voice is down, so a dropped voice link is
            // retried while the page link lasts.
            if (FTeacherClient!=null && FTeacherClient!!.isPageServerConnected && FLiveClassVoice!=null && !FLiveClassVoice!!.IsConnected()){
                FLiveClassVoice!!.InitApp()
            }
            CheckVoice()
        },2000)
    }

    /**
     * Handler() binds to the looper of the thread that constructs the fragment; postDelayed work
     * and OnNewPage run there.
     */
    private val FHandler = Handler()
    /**
     * Set only in onDestroy and never cleared, so the voice watchdog cannot be restarted
     * afterwards.
     */
    private var FVoiceCheckStopped = false

    /**
     * 关闭远程语音播放
     */
    fun CloseRemoteVoice(){
        // Any exception, including one from an uninitialised voice session, is ignored here, while
        // the other voice toggles let it propagate.
        try{
            FLiveClassVoice!!.CloseRemoteVoice()
        }catch(e:Exception){

        }
    }

    /**
     * 打开远程语音播放
     */
    fun OpenRemoteVoice(){
        FLiveClassVoice!!.OpenRemoteVoice()
    }
    fun CloseVoice(){
        FLiveClassVoice!!.CloseVoice()
    }
    fun OpenVoice(){
        FLiveClassVoice!!.OpenVoice()
    }

    /**
     * 判断远程语音是否静音
     */
    fun IsRemoteVoiceMute():Boolean{
        // Returns true (muted) when voice has not been initialised.
        if(FLiveClassVoice!=null && !FLiveClassVoice!!.IsRemoteVoiceMute()){
            return false
        }else{
            return true
        }
    }

    /**
     * 判断本地语音是否静音
     */
    fun IsLocalVoiceMute():Boolean{
        if (FLiveClassVoice==null)
            return true

        return FLiveClassVoice!!.IsLocalVoiceMute()
    }
    /**
     * 判断语音是否连接
     */
    fun IsVoiceConnected():Boolean{
        // Returns false when voice has not been initialised.
        if (FLiveClassVoice!=null && FLiveClassVoice!!.IsConnected()){
            return true
        }
        return false
    }

    /**
     * 查看是否初始化过
     */
    fun IsVoiceInited():Boolean{
        return FLiveClassVoice!=null
    }

    fun DisConnect() {
        FTeacherClient!!.DisConnect()
        OnDisconnected?.invoke()
    }

    fun GetCurrentPage(): QhNotePage? {
        return FCurrentPage
    }

    /**
     * The local undo and redraw happen in every status; only the remote command is gated on
     * InProcessing. Redo, TurnPage and Clear follow the same rule.
     */
    fun Undo() {
        FCurrentPage!!.UnDo()
        FDrawBoard!!.GetDrawingBoard().ReDraw()
        if (FCurrentPage != null && FClassStatus == HqClassStatus.InProcessing) FTeacherClient!!.SendUndoCmd()
    }

    fun Redo() {
        FCurrentPage!!.ReDo()
        FDrawBoard!!.GetDrawingBoard().ReDraw()
        if (FCurrentPage != null && FClassStatus == HqClassStatus.InProcessing) FTeacherClient!!.SendRedoCmd()
    }

    fun TurnPage() {
        // The same page object is cleared rather than replaced, so the page's note file and
        // background resource stay in place.
        FCurrentPage!!.Clear()
        FDrawBoard!!.GetDrawingBoard().ReDraw()
        if (FClassStatus == HqClassStatus.InProcessing) FTeacherClient!!.SendTurnPageCmd()
    }

    fun NewPage() {
        // No local change; it only resends the current page while the class is running.
        if (FClassStatus == HqClassStatus.InProcessing) FTeacherClient!!.SendNewPageCmd(FCurrentPage)
    }

    fun Clear() {
        FCurrentPage!!.Clear()
        FDrawBoard!!.GetDrawingBoard().ReDraw()
        if (FClassStatus == HqClassStatus.InProcessing) FTeacherClient!!.SendClearCmd()
    }

    /**
     * The whole batch is added and redrawn first, then each line is sent separately in list order.
     */
    fun AddLines(lines: List<QhNoteLine>) {
        FCurrentPage!!.AddLines(lines)
        FDrawBoard!!.GetDrawingBoard().ReDraw()
        if (FCurrentPage != null && FClassStatus == HqClassStatus.InProcessing) {
            for (line in lines) {
                FTeacherClient!!.SendLine(line)
            }
        }
    }

    fun RefreshBackImage() {
        FDrawBoard!!.RefreshBackImage(FCurrentPage)
    }

    /**
     * Passed to the board as a pen size level; the initial 1 and Color.BLUE are not applied to the
     * board until each property is set.
     */
    var PenSize = 1
        set(value) {
            field = value
            FDrawBoard!!.GetDrawingBoard().setPenSizeLevel(value)
        }
    var PenColor = Color.BLUE
        set(value) {
            field = value
            FDrawBoard!!.GetDrawingBoard().setPenColor(value)
        }
    private var FStartTime: Long = 0
    private var FClassTimer: Timer? = null

    private fun StartClassTimer() {
        FStartTime = System.currentTimeMillis()
        // Cancelling the previous timer keeps a second BeginClass from leaving two tick sources
        // running.
        FClassTimer?.cancel()
        val timer = Timer()
        FClassTimer = timer
        // The first tick comes after 1000 ms, then one every 1000 ms, on the Timer thread rather
        // than the UI thread. Pause does not stop it, and duration is wall time since BeginClass.
        // It stops on the first tick after End, on a restart, or when the fragment is destroyed.
        timer.schedule(object : TimerTask() {
            override fun run() {
                // Runs on the Timer thread, so OnClassTimer handlers must post any UI work
                // themselves. For example, the third tick reports a duration of about 3000 ms.
                OnClassTimer?.invoke(FStartTime,System.currentTimeMillis() - FStartTime)
                if (FClassStatus == HqClassStatus.End) {
                    // The cancel comes after the callback, so the tick that sees End still reports
                    // the final duration.
                    timer.cancel()
                }
            }
        }, 1000, 1000)
    }

    /**
     * OnStatusChanged fires synchronously on every call, even when the status does not change.
     */
    private fun setClassStatus(status: HqClassStatus) {
        FClassStatus = status
        OnStatusChanged?.invoke(FClassStatus)
    }

    /**
     * Listeners are registered before any connect call, so no connection or push event arrives
     * without a handler.
     */
    fun InitTeacherClient() {
        FTeacherClient = QhPushStreamClient()
        FTeacherClient!!.setFConnectListner(FConnectListener)
        FTeacherClient!!.registerPushCmdListner(FPushCmdListener)
        FNoteFile = QhNoteFile(QhNoteMeta())
        FCurrentPage = QhNotePage(FNoteFile)
        FNoteFile!!.AddPage(FCurrentPage)
        FDrawBoard!!.SetPage(FCurrentPage)
    }

    private val FConnectListener: QhMicroClassBaseSocket.IQhMicroConnectListner = object : QhMicroClassBaseSocket.IQhMicroConnectListner {
        // Host is notified first. Then teacher info is required: an unset OnNeedTeacherInfo or a
        // null result throws. The page push with Guid goes out before the voice push.
        override fun OnConnected() {
            this@HqTeacherLiveClassFragment.OnConnected?.invoke()
            val teacher = this@HqTeacherLiveClassFragment.OnNeedTeacherInfo?.invoke()
            if(teacher==null) throw Exception("Must send teacher info here!")
            Log.e("TeacherLiveFragment","Guid:"+Guid)
            FTeacherClient!!.SendPagePushCmd(Guid,teacher)
            FTeacherClient!!.SendVoicePushCmd()
        }

        override fun OnDisConnected() {
            this@HqTeacherLiveClassFragment.OnDisconnected?.invoke()
        }
    }
    private val FDrawingEventListener: IQhBoardDrawListener =
        object : IQhBoardDrawListener {
            override fun actionDown(line: QhNoteLine?) {}
            // Only finished strokes are streamed, one on pen-up, and only while InProcessing;
            // actionDown does nothing.
            override fun actionUp(line: QhNoteLine?) {
                if (line != null && FClassStatus == HqClassStatus.InProcessing) if (FTeacherClient != null) FTeacherClient!!.SendLine(line)
            }
        }
    private val FPushCmdListener =
            object:QhPushStreamClient.IQhPushCmdListner{
                override fun OnNewPage(page: QhNotePage?) {
                    // OnReceivedRemotePage fires only when a page was already shown. The incoming
                    // page and its note file then replace the local ones, and its resource id list
                    // is cleared before the board is bound to it.
                    FHandler.post {
                        if(FCurrentPage!=null)
                            OnReceivedRemotePage?.invoke()
                        FCurrentPage = page!!
                        FNoteFile = page.getNoteFile()
                        FCurrentPage!!.getResIds().clear()
                        FDrawBoard!!.SetPage(page)
                    }
                }

                override fun OnPlayLine(line: QhNoteLine?) {
                    // The first played line rebinds the board to FCurrentPage once. isFirst
                    // belongs to this listener object, so it resets only when the fragment is
                    // recreated.
                    activity.runOnUiThread {
                        if(isFirst){
                            isFirst = false
                            FDrawBoard!!.SetPage(FCurrentPage)
                        }
                        FDrawBoard!!.GetDrawingBoard().Addline(line)
                    }
                }

                private var isFirst = true
                override fun OnPageColorChanged(color: Int) {

                }

                // The previous background resource is removed from the note file first. A null
                // resource therefore only removes it, an Image resource becomes the background and
                // clears the page strokes, and an Other resource holds an image URL.
                override fun OnGetImageRes(res: QhNoteResource?) {
                    activity.runOnUiThread {
                        if (FCurrentPage!!.getBackImageRes() != null) {
                                FCurrentPage!!.getNoteFile().RemoveRes(FCurrentPage!!.getBackImageRes())
                        }
                        if (res != null) {
                                FCurrentPage!!.getNoteFile().AddRes(res)
                                FCurrentPage!!.AddResource(res.getGuid())
                            if (res.getType() == QhNoteResType.Image) {
                                val bitmap = res.AsBitmap()
                                FImgRatio = 1.0f * bitmap!!.width / bitmap.height
                                //计算图片的长宽比

                                FDrawBoard!!.setImageBackGround(bitmap)
                                FDrawBoard!!.GetDrawingBoard().setPage(FCurrentPage)
                                //清除页内已有的笔迹
                                FCurrentPage!!.Clear()
                                FDrawBoard!!.GetDrawingBoard().invalidate()
                            } else if (res.getType() == QhNoteResType.Other){
                                //资源内容为图片地址
                                val url = String(res.FResData)
                                OnGetImageUrlRes(url)
                            }
                        }
                    }
                }

                /**
                 * 获取了图片地址，加载后绘制到界面上
                 * @param url
                 */
                fun OnGetImageUrlRes(url: String) {
                    // xUtils loads the drawable asynchronously. Errors and cancellation are
                    // ignored, and on success the result is cast to BitmapDrawable. Unlike the
                    // Image branch, this path leaves existing strokes in place.
                    x.image().loadDrawable(url, ImageOptions.DEFAULT,
                        object : Callback.CommonCallback<Drawable?> {
                            override fun onError(ex: Throwable?, isOnCallback: Boolean) {}
                            override fun onCancelled(cex: Callback.CancelledException?) {}
                            override fun onFinished() {}
                            override fun onSuccess(result: Drawable?) {
                                if (result != null) {
                                    val bt = (result as BitmapDrawable).bitmap
                                    activity.runOnUiThread {
                                        FImgRatio = 1.0f * bt.width / bt.height
                                        FDrawBoard!!.setImageBackGround(bt)
                                        FDrawBoard!!.GetDrawingBoard().setPage(FCurrentPage)
                                        FDrawBoard!!.GetDrawingBoard().invalidate()
                                    }
                                }
                            }
                        })
                }

                override fun OnRequestStopSpeaking(userId: String?) {

                }

                override fun OnStudentHandup(studentId: String?) {
                }

                override fun OnStudentAcceptAsk(studentId: String?, canVoice: Boolean) {
                }

                override fun OnTextMsgReceived(msg: QhNoteLiveTextMsg?) {
                    this@HqTeacherLiveClassFragment.OnTextMsgReceived?.invoke(msg!!)
                }

                override fun OnClear() {
                    activity.runOnUiThread {
                        FCurrentPage!!.Clear()
                        FDrawBoard!!.GetDrawingBoard().ReDraw()
                    }
                }

                override fun OnStudentsInfo(list: List<QhStudent>) {
                    OnGetStudentInfo?.invoke(list)
                }

                // The host is notified before the page is cleared, matching OnNewPage's order.
                override fun OnTurnPage() {
                    activity.runOnUiThread {
                        OnReceivedRemotePage?.invoke()
                        FCurrentPage!!.Clear()
                        FDrawBoard!!.GetDrawingBoard().ReDraw()
                    }
                }

                override fun OnUndoCmd() {
                    activity.runOnUiThread {
                        // getCanUnDo and getCanReDo turn a remote undo or redo with nothing to
                        // reverse into a no-op.
                        if (FCurrentPage != null && FCurrentPage!!.getCanUnDo()) {
                            FCurrentPage!!.UnDo()
                            FDrawBoard!!.GetDrawingBoard().ReDraw()
                        }
                    }
                }

                override fun OnRedoCmd() {
                    activity.runOnUiThread {
                        if (FCurrentPage != null && FCurrentPage!!.getCanReDo()) {
                            FCurrentPage!!.ReDo()
                            // Redo repaints with RefreshPage, whereas undo uses ReDraw.
                            FDrawBoard!!.RefreshPage(FCurrentPage)
                        }
                    }
                }

                override fun OnMp3FramesFromChannle1(frames: ShortArray?) {
                }

                override fun OnUserLogin(userId: String) {
                    // The session key is "@userId@selfName@", e.g. user s1 and teacher t give
                    // "@s1@t@". UnlinkVoice uses the same key, and OnXmppVoiceRequestCmd matches
                    // on it.
                    FLiveClassVoice!!.LinkVoice("@$userId@"+FSelf!!.Name+"@")
                }

                override fun OnXmppVoiceRequestCmd(
                        sessionId: String,
                        json: String,
                        isMobile: Boolean
                ) {
                    //只处理发给自己的语音信令
                    if(sessionId.contains("@${FSelf!!.Name}@")){
                        // A signal is passed on only when "@t@" appears in the session id, e.g. in
                        // "@s1@t@"; signals for other names are dropped.
                        FLiveClassVoice!!.ReceiveVoiceSignal(sessionId,json,isMobile)
                    }
                }

                /**
                 * 告诉远端userid取消连接
                 */
                override fun OnUserLogout(userId: String) {
                    FLiveClassVoice!!.UnlinkVoice("@$userId@"+FSelf!!.Name+"@")
                }
            }

    var BackgroundImg: File? = null
        set(file) {
            // A null file throws. The old background is removed, the file is added as a resource
            // of the note file and set as the page background, and the page background is then
            // sent whatever the class status is.
            FDrawBoard!!.GetDrawingBoard().setBackgroundColor(0)
            FCurrentPage!!.RemoveBackImage()
            val resource = FNoteFile!!.AddRes(file!!.absolutePath)
            FCurrentPage!!.SetBackImage(resource.guid)
            val bmp = resource.AsBitmap()
            FImgRatio = 1.0f * bmp.getWidth() / bmp.getHeight()
            FDrawBoard!!.RefreshBackImage(FCurrentPage)
            FDrawBoard!!.invalidate()
            FTeacherClient!!.SendPageBackImage(FCurrentPage)
        }

    /**
     * Acts only when the board is not already in BlueToothPen mode: Down switches to it, and Up
     * calls onBlePenUp. The draw tool is read on the caller's thread, and the change is applied on
     * the UI thread.
     */
    fun OnPenAction(action: QhNoteDevice.QhNotePenAction) {
        val board = FDrawBoard!!.GetDrawingBoard()
        if(board.drawTool!=QhDrawType.BlueToothPen) {
            activity.runOnUiThread {
                if (action == QhNoteDevice.QhNotePenAction.Down) {
                    setDrawMode(QhDrawType.BlueToothPen)
                } else if (action == QhNoteDevice.QhNotePenAction.Up) {
                    board.onBlePenUp()
                }
            }
        }
    }
    fun setDrawMode(drawType: QhDrawType) {
        FDrawBoard!!.GetDrawingBoard().setDrawTool(drawType)
    }
}
