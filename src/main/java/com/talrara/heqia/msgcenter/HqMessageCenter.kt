/*
 * Runs a single chat message hub for the app. Init in the companion stores the product, user and
 * notification settings, creates the instance and then runs the registered creation handlers. The
 * constructor opens a message database for the enterprise and user, starts the chat service
 * through LoginChat, registers a receiver for message and connection broadcasts, and binds the
 * platform core used to look up user records. Incoming broadcasts are parsed from JSON into typed
 * messages, saved, passed to each registered slot and shown as a notification when the app is in
 * the background. The Send methods save a message, hand it to QhTalkService and dispatch it to the
 * same slots, while history is read back on worker threads and rebuilt from cursor rows by
 * reflection.
 */
package com.talrara.heqia.msgcenter

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.util.Size

import com.talrara.heqia.HqActions
import com.talrara.heqia.HqServiceManager
import com.talrara.heqia.base.HqProduct
import com.talrara.heqia.base.HqUserBase
import com.talrara.heqia.base.IHqPlatformCore
import com.talrara.heqia.base.IHqUserInfoProvider
import com.talrara.heqia.msgcenter.classes.HqAbsMsg
import com.talrara.heqia.msgcenter.classes.HqFileMsg
import com.talrara.heqia.msgcenter.classes.HqImageMsg
import com.talrara.heqia.msgcenter.classes.HqTextMsg
import com.talrara.heqia.msgcenter.classes.HqVoiceMsg
import com.talrara.heqia.msgcenter.qhtalk.service.AsyncResult
import com.talrara.heqia.msgcenter.qhtalk.service.QhTalkService
import com.talrara.heqia.msgcenter.qhtalk.service.QhTalkSettings
import com.melnoto.fileutils.QhDateUtils
import com.melnoto.fileutils.QhFileUtils
import com.melnoto.netutils.QhNetUtils

import java.net.URI
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Collections

import kotlin.concurrent.thread

import org.json.JSONObject
import org.xutils.DbManager
import org.xutils.db.annotation.Column
import org.xutils.x

/**
 * The constructor is private, so new instances come only from Init, which must fill FSelf and
 * FProduct first because the init block reads them.
 */
class HqMessageCenter private constructor()
{
    /**
     * Stays null until the service requested in BindPlatformCore calls back, and until then
     * received and loaded messages get no user object attached.
     */
    private var FPlatformCore :IHqPlatformCore? = null

    /**
     * Implemented by listeners that receive every message passed to DispatchChatMsg, both incoming
     * ones and ones sent from this device.
     */
    interface IHqChatMessageSlot {
        fun OnMessageReceived(msg: HqAbsMsg)
    }

    /**
     * Slots are called in registration order; RegisterSlot keeps a slot from being added twice.
     */
    private val FMsgSlots = ArrayList<IHqChatMessageSlot>()
    /**
     * Holds the database name, folder, version and open listener that x.getDb uses in init to open
     * the database.
     */
    private var FDaoConfig :DbManager.DaoConfig? = null

    /**
     * Registered at the end of init and unregistered only by stop().
     */
    private val FMsgReceiver :BroadcastReceiver

    /**
     * Sender address in every outgoing call, in the form "name@domain". For example, Name "ab" and
     * domain "d1" give "ab@d1".
     */
    val DomainedSelf :String
    /**
     * Set once in init; every read, write and delete in this class goes through it.
     */
    private var FDbManager :DbManager? = null

    init {
        // The folder name joins the enterprise code and the user name, so each pair gets its own
        // copy of the database. For example, code "E1" and name "ab" give folder "E1_ab".
        this.FDaoConfig = DbManager.DaoConfig()
                .setDbName("heiqa.chatmsgs.db")
                .setDbDir(x.app().getDatabasePath("${FEnterpriseCode}_${FSelf!!.Name}"))
                .setDbVersion(2)
                .setDbOpenListener(object :DbManager.DbOpenListener{
                    override fun onDbOpened(manager: DbManager) {
                        // Write-ahead logging lets the worker-thread queries in LoadChatGroups and
                        // LoadHistoryMsgs read while the receiver and Send methods write.
                        manager.getDatabase().enableWriteAheadLogging()
                    }
                })

        this.FMsgReceiver = object : BroadcastReceiver(){
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent != null){
                    val action = intent.getAction()
                    if (action == FMsgBroadcastAction){
                        // The "msg" extra is a JSON text carrying mediatype, message, size,
                        // extension, name, link, session and time.
                        val bundle = intent.getStringExtra("msg")
                        val jsonobj = JSONObject(bundle)

                        var msg :HqAbsMsg? = null
                        // mediatype picks the message class. Any other value leaves msg null, and
                        // the check below drops the broadcast without saving or dispatching it.
                        when(jsonobj.optString("mediatype")){
                            "Text"-> {
                                msg = HqTextMsg()
                                msg.setContent(jsonobj.optString("message"))
                            }
                            "Image"->{

                                // For images, size holds the dimensions as "width,height". For
                                // example, "640, 480" splits into "640" and " 480", which trim and
                                // toInt turn into Size(640, 480).
                                val strImageSize = jsonobj.optString("size")
                                val mutableStrSize = strImageSize.split(",")


                                val HqImageMsg = HqImageMsg()
                                HqImageMsg.setImageSize(Size(mutableStrSize[0].trim().toString().toInt(),mutableStrSize[1].trim().toString().toInt()))
                                HqImageMsg.setFileExt(jsonobj.optString("extension"))
                                HqImageMsg.setFileName(jsonobj.optString("name"))
                                // The file size is 0 for images because the size field carries
                                // dimensions here, not bytes.
                                HqImageMsg.setFileSize(0)
                                val mutableSize = strImageSize.split(",")
                                val curSize = Size(mutableSize[0].trim().toString().toInt(),mutableSize[1].trim().toString().toInt())
                                HqImageMsg.setImageSize(curSize)
                                HqImageMsg.setLink(jsonobj.optString("link"))
                                msg = HqImageMsg
                            }
                            "File"->{
                                val FileMsg = HqFileMsg()
                                FileMsg.setFileExt(jsonobj.optString("extension"))
                                FileMsg.setFileName(jsonobj.optString("name"))
                                // For files, size is the byte count, and optInt gives 0 when the
                                // field is missing.
                                FileMsg.setFileSize(jsonobj.optInt("size"))
                                FileMsg.setLink(jsonobj.optString("link"))

                                msg = FileMsg
                            }
                            "Voice"->{
                                val voicemsg = HqVoiceMsg()
                                // For voice messages, the size field carries the duration.
                                voicemsg.setDuration(jsonobj.optInt("size"))
                                voicemsg.setLink(jsonobj.optString("link"))

                                msg = voicemsg
                            }
                        }
                        if (msg == null) return
                        // The Type column written here is the value Column2Msg later switches on
                        // to pick the class.
                        msg!!.setType(jsonobj.optString("mediatype"))
                        // Marks the message as incoming; the Send methods set it to true.
                        msg!!.setIsSendOut(false)
                        msg!!.setUserName(jsonobj.optString("session"))

                        // Only the part before the first "@" is kept, so "ab@d1" becomes "ab".
                        // This matches the to.Name that the Send methods store, so both directions
                        // of a chat share one UserName.
                        if (msg!!.getUserName().contains("@")){
                            msg!!.setUserName(msg!!.getUserName().split("@")[0])
                            if (FPlatformCore != null) {
                                // The user arrives through a callback and may be set after the
                                // save and dispatch below, so slots can see the message before its
                                // user is attached.
                                FPlatformCore!!.GetUserByName(msg!!.getUserName(), object : IHqUserInfoProvider.Stub(){
                                    override fun OnGetUser(user: HqUserBase?) {
                                        msg!!.setUser(user)
                                    }
                                })
                            }
                        }
                        // Parsed in the device's default time zone, in the same format that
                        // SendTextMessage and SendVoiceMessage send; text in another format makes
                        // parse throw.
                        val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(jsonobj.optString("time"))
                        msg!!.setTime(date.time)

                        // The database must already be open, which is why init opens it before
                        // registering this receiver.
                        FDbManager!!.saveOrUpdate(msg)
                        this@HqMessageCenter.DispatchChatMsg(msg!!)

                        if (isAppRunInBackground(x.app())){
                            ShowNotification(msg!!)
                        }

                    } else if (action == "xmpp_server_disconnected"){
                        // All three failure actions lead to the same relogin attempt.
                        ReloginXmppServer(intent)
                    }else if (action == "xmpp_onerror"){
                        ReloginXmppServer(intent)
                    }else if (action == "xmpp_server_reconnected_fail"){
                        ReloginXmppServer(intent)
                    }
                }
            }
        }

        this.DomainedSelf = "${FSelf!!.Name}@${FProduct!!.getMsgServer()!!.getDomain()}"
        when {
            FSelf == null || FProduct == null -> throw Exception("Must call Init first!")
        }

        // Opened before the receiver is registered below, because onReceive writes through
        // FDbManager.
        FDbManager = x.getDb(FDaoConfig)
        // Launches the service with FMsgBroadcastAction, which is the action the filter below
        // listens for.
        this.LoginChat()

        val intentFilter = IntentFilter(FMsgBroadcastAction)
        intentFilter.addAction("xmpp_server_disconnected")
        intentFilter.addAction("xmpp_onerror")
        intentFilter.addAction("xmpp_server_reconnected_fail")
        intentFilter.addAction("xmpp_server_connected")
        // From API 33 the receiver is registered as not exported, below that it requires the app's
        // signature permission of the sender, so only broadcasts from this app reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            x.app().registerReceiver(FMsgReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            x.app().registerReceiver(FMsgReceiver, intentFilter, HqActions.BROADCAST_PERMISSION, null)
        }

        // Called last; FPlatformCore stays null until the service callback fires.
        this.BindPlatformCore()
    }

    private fun BindPlatformCore() {
        // The callback only stores the core, and nothing waits for it.
        HqServiceManager.Instance!!.GetService(
                x.app(),
                HqActions.HEQIA_PLATFORM_SERVICE,
                IHqPlatformCore::class.java
        ) { s: IHqPlatformCore -> this.FPlatformCore = s }
    }

    /**
     * contains compares with equals, so registering the same slot twice leaves a single entry.
     */
    fun RegisterSlot(slot: IHqChatMessageSlot) {
        if (!this.FMsgSlots.contains(slot)) {
            this.FMsgSlots.add(slot)
        }
    }

    /**
     * Deletes every stored message of that user on a new thread. Errors are only printed, and
     * nothing tells the caller when the delete has finished.
     */
    fun RemoveUserMsgs(userName: String){
        thread {
            try {
                // quotes are doubled so the name stays a single SQL string literal
                val query = "delete from chatmessages where UserName='${userName.replace("'", "''")}'"
                FDbManager!!.execNonQuery(query)
            }catch (e :java.lang.Exception){
                e.printStackTrace()
            }
        }
    }

    /**
     * Deletes the row for this entity on a background thread, with no completion callback.
     */
    fun RemoveMsg(msg: HqAbsMsg){
        thread {
            try {
                FDbManager!!.delete(msg)
            }catch (e :java.lang.Exception){
                e.printStackTrace()
            }
        }
    }

    /**
     * Removing a slot that was never registered does nothing.
     */
    fun UnRegisterSlot(slot :IHqChatMessageSlot){
        FMsgSlots.remove(slot)
    }

    // Builds a message of the stored type and fills its @Column fields from the cursor row
    private fun Column2Msg(curser: Cursor) :HqAbsMsg {

        // getDeclaredFields returns only fields declared on HqAbsMsg itself, so fields declared in
        // the subclasses are not filled by the loop below.
        val fields = HqAbsMsg::class.java.getDeclaredFields()
        var msg :HqAbsMsg? = null

        // The stored Type picks the subclass, using the same four names the receiver and the Send
        // methods write.
        when (curser.getString(curser.getColumnIndex("Type"))) {
            "Text"-> msg = HqTextMsg()
            "Image" -> msg = HqImageMsg()
            "File" -> msg = HqFileMsg()
            "Voice" -> msg = HqVoiceMsg()
        }

        fields.forEach { field ->
            field.setAccessible(true);
            val annotation = field.getAnnotation(Column::class.java)
            if (annotation != null) {
                val colindex = curser.getColumnIndex(annotation.name)
                // Only String, Int, Long and Boolean fields are copied, and fields of other types
                // keep their defaults. Booleans are stored as integers, where any value above 0
                // reads as true.
                when (field.type) {
                    String::class.java -> {
                        field.set(msg, curser.getString(colindex))
                    }
                    Int::class.java -> {
                        field.set(msg, curser.getInt(colindex))
                    }
                    Long::class.java -> {
                        field.set(msg, curser.getLong(colindex))
                    }
                    Boolean::class.java -> {
                        field.set(msg, curser.getInt(colindex) > 0)
                    }
                }
            }
        }
        // The transfer status is read from its own column because the reflection loop above covers
        // only HqAbsMsg's own fields.
        if (msg is HqFileMsg) {
            val colindex = curser.getColumnIndex("TransStatus")
            msg!!.setFileTransferStatus(curser.getInt(colindex))
        }

        // The user is attached later through a callback, so it may still be unset when the message
        // is returned.
        if (this@HqMessageCenter.FPlatformCore != null) {
            this@HqMessageCenter.FPlatformCore!!.GetUserByName(msg!!.getUserName(), object : IHqUserInfoProvider.Stub(){
                override fun OnGetUser(user: HqUserBase?) {
                    msg!!.setUser(user)
                }
            })
        }
        return msg!!
    }

    /**
     * Returns one row per UserName, newest conversation first. In SQLite the bare columns beside
     * max(Time) come from the row holding that maximum, so each row is the latest message of its
     * chat.
     */
    fun LoadChatGroups(callback : (List<HqAbsMsg>) -> Unit) {
         thread {
            try {
                val query = " select *, max(Time) from chatmessages group by UserName order by Time desc "
                val list = ArrayList<HqAbsMsg>()
                val curser = FDbManager!!.execQuery(query)
                curser.use {
                    while (curser.moveToNext()) {
                        list.add(Column2Msg(curser))
                    }
                }
                // The callback runs on the worker thread, so callers must switch threads
                // themselves before touching the UI.
                callback!!.invoke(list)
            }catch (e: Exception){
                e.printStackTrace()
            }
        }
    }

    /**
     * index is a zero-based page of FPageSize rows, counted back from the newest message. For
     * example, index 1 gives "limit 20, 20", which is rows 21 to 40 counted from the newest.
     */
    fun LoadHistoryMsgs(userName :String, index :Int, callback : (List<HqAbsMsg>) -> Unit) {

        thread {
            try {
                // quotes are doubled so the name stays a single SQL string literal
                val query = "select * from chatmessages where UserName='${userName.replace("'", "''")}' order by Time desc limit ${index * FPageSize}, $FPageSize"
                val list = ArrayList<HqAbsMsg>()
                val curser = FDbManager!!.execQuery(query)
                curser.use {
                    while (curser.moveToNext()) {
                        list.add(Column2Msg(curser))
                    }
                }
                // Rows arrive newest first, so reversing puts each page in oldest-to-newest order
                // for display.
                Collections.reverse(list)
                callback!!.invoke(list)

            }catch (e :java.lang.Exception){
                e.printStackTrace()
            }
        }
    }

    /**
     * The message is saved with the file URI as its link before the upload starts. It is
     * dispatched right after the send begins, not when the transfer finishes.
     */
    fun SendFileMessage(from: HqUserBase, to: HqUserBase, filename :String, filesize :Long, file :Uri, progress: (Int?, Int?) -> Unit, finish: (Int?) -> Unit){

        val FileMsg = HqFileMsg()
        FileMsg.setType("File")
        FileMsg.setUser(to)
        FileMsg.setUserName(to.Name)
        FileMsg.setFileName(filename)
        FileMsg.setFileSize(filesize.toInt())
        FileMsg.setFileExt(QhFileUtils.getExtensionName(filename))
        FileMsg.setTime(System.currentTimeMillis())
        FileMsg.setIsSendOut(true)
        FileMsg.setLink(file.toString())
        FDbManager!!.saveOrUpdate(FileMsg)

        QhTalkService.getInstance().SendFile(file, filename, DomainedSelf, GetDomainedOther(to), false, object : AsyncResult {
            override fun onProgressUpdate(percent: Int?) {
                // The progress callback gets the message id so the caller can match updates to the
                // dispatched message.
                progress.invoke(FileMsg.getId(), percent!!)
            }

            override fun processFinish(o: Any?) {
                // Sets the transfer status to 2, saves it again and reports the id once the
                // service calls processFinish.
                FileMsg.setFileTransferStatus(2)
                FDbManager!!.saveOrUpdate(FileMsg)
                finish(FileMsg.getId())
            }
        })


        DispatchChatMsg(FileMsg)
    }


    /**
     * Unlike SendFileMessage, this passes no result callback, so the stored message gets no later
     * status update from here.
     */
    fun SendImageMessage(from: HqUserBase, to: HqUserBase, file :Uri){
        val ImageMsg = HqImageMsg()
        ImageMsg.setType("Image")
        ImageMsg.setUser(to)
        ImageMsg.setUserName(to.Name)
        ImageMsg.setTime(System.currentTimeMillis())
        ImageMsg.setIsSendOut(true)
        ImageMsg.setLink(file.toString())

        FDbManager!!.saveOrUpdate(ImageMsg)

        // No progress or completion is reported for images.
        QhTalkService.getInstance().SendImage(file, DomainedSelf, GetDomainedOther(to), null)

        DispatchChatMsg(ImageMsg)
    }

    /**
     * Writes the message back to the database without dispatching it to any slot.
     */
    fun UpdateMessage(msg: HqAbsMsg) {
        FDbManager!!.saveOrUpdate(msg)
    }

    /**
     * Whatever fileType says, the message is built as HqImageMsg; it is forwarded as fileType.
     */
    fun ForwardRemoteMessage(to: HqUserBase, fileType: String, fileName :String, link :String, fileExt :String, fileSize :Int){
        val ImageMsg = HqImageMsg()
        ImageMsg.setType(fileType)
        ImageMsg.setFileName(fileName)
        ImageMsg.setFileExt(fileExt)
        ImageMsg.setFileSize(fileSize)
        ImageMsg.setUser(to)
        ImageMsg.setUserName(to.Name)
        ImageMsg.setTime(System.currentTimeMillis())
        ImageMsg.setIsSendOut(true)
        ImageMsg.setLink(link)

        FDbManager!!.saveOrUpdate(ImageMsg)

        QhTalkService.getInstance().ForwardRemoteFile(fileName, DomainedSelf, GetDomainedOther(to), link, fileExt, fileSize.toString(), fileType)

        DispatchChatMsg(ImageMsg)
    }


    fun SendVoiceMessage(from: HqUserBase, to: HqUserBase, filePath :String, duration :Int){
        val VoiceMsg = HqVoiceMsg()
        VoiceMsg.setType("Voice")
        VoiceMsg.setFilePath(filePath)
        VoiceMsg.setUser(to)
        VoiceMsg.setUserName(to.Name)
        VoiceMsg.setDuration(duration)
        VoiceMsg.setTime(System.currentTimeMillis())
        // The id comes from the clock before saving, and saveBindingId stores the message under
        // that id.
        VoiceMsg.setId(System.currentTimeMillis().toInt())
        VoiceMsg.setIsSendOut(true)

        FDbManager!!.saveBindingId(VoiceMsg)

        // The duration is sent as text, and the time uses the same format the receiver parses.
        QhTalkService.getInstance().SendVoice(DomainedSelf, GetDomainedOther(to), filePath, duration.toString(), QhDateUtils.FormatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"))
        DispatchChatMsg(VoiceMsg)
    }

    fun SendTextMessage(from: HqUserBase, to: HqUserBase, content :String){
        val TextMsg = HqTextMsg()
        TextMsg.setType("Text")
        TextMsg.setUser(to)
        TextMsg.setUserName(to.Name)
        TextMsg.setTime(System.currentTimeMillis())
        TextMsg.setContent(content)
        TextMsg.setIsSendOut(true)

        FDbManager!!.saveOrUpdate(TextMsg)

        // The last argument is the send time in the form the receiver parses, as SendVoiceMessage sends it.
        QhTalkService.getInstance().SendText(DomainedSelf, GetDomainedOther(to), content, QhDateUtils.FormatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"))
        DispatchChatMsg(TextMsg)
    }

    /**
     * For example, Name "cd" with domain "d1" gives "cd@d1".
     */
    fun GetDomainedOther(user: HqUserBase) :String{
        return "${user.Name}@${FProduct!!.getMsgServer()!!.getDomain()}"
    }

    fun GetResServer() :String{
        var curi = URI.create(FProduct!!.getMsgServer()!!.getResServer())
        // Resolving "/" keeps the scheme, host and port and drops the path, query and fragment of
        // the resource server address.
        return curi.resolve("/").toString()
    }

    /**
     * Runs on the caller's thread. For received messages that is the thread onReceive runs on,
     * which is the main thread unless a handler was given.
     */
    private fun DispatchChatMsg(msg :HqAbsMsg){
        for (slot in this.FMsgSlots){
            slot.OnMessageReceived(msg)
        }
    }

    private fun ReloginXmppServer(intent :Intent){
        val currip = intent.getPackage()
        // A relogin happens only when the broadcast names this app's package and the network is
        // up. Broadcasts without a package get null from getPackage and are ignored.
        if (currip == x.app().getPackageName() && QhNetUtils.IsNetworkConnected(x.app()) ) {
            // The session is logged out and the service stopped before LoginChat starts it again.
            QhTalkService.getInstance().logout()
            QhTalkService.getInstance().stopSelf()

            this@HqMessageCenter.LoginChat()
        }
    }

    private fun isAppRunInBackground(context: Context): Boolean {
        // The result starts as true and becomes false only when this package is found in the
        // foreground.
        var isinBackground = true
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Newer versions check the packages of foreground processes, while older ones check the
        // top activity of the most recent task.
        if (Build.VERSION.SDK_INT > 20) {

            val runningProcesses = activityManager.getRunningAppProcesses()
            for (processInfo in runningProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (activeProcess in processInfo.pkgList) {
                        if (activeProcess == context.getPackageName()) {
                            isinBackground = false
                        }
                    }
                }
            }
        } else {
            val taskInfo = activityManager.getRunningTasks(1)
            val componentInfo = taskInfo[0].topActivity
            if (componentInfo.packageName == context.getPackageName()) {
                isinBackground = false
            }
        }

        return isinBackground
    }

    fun stop() {
        // Only unregisters the receiver. Instance and the chat service stay as they are, and a
        // second call throws because the receiver is no longer registered.
        x.app().unregisterReceiver(FMsgReceiver)
    }

    fun LoginChat(){
        // The settings are saved before the service is launched below.
        QhTalkSettings
                .Settings(x.app().getBaseContext())
                .setAppName(FProduct!!.getProduct())
                .setDomain(FProduct!!.getMsgServer()!!.getDomain())
                .setIp(FProduct!!.getMsgServer()!!.getIP())
                .setPort(FProduct!!.getMsgServer()!!.getPort())
                .setResourceServer(FProduct!!.getMsgServer()!!.getResServer())
                .save()

        // The second argument is "domain/token". For example, domain "d1" and token "t9" give
        // "d1/t9".
        QhTalkService.LaunchTalkService(x.app().getBaseContext(),FSelf!!.Name, "${FProduct!!.getMsgServer()!!.getDomain()}/${FSelf!!.Token}", FMsgBroadcastAction)
    }

    fun ShowNotification(msg: HqAbsMsg){
        // Opens the activity whose class name was given to Init, with the extra type set to
        // "HqAbsChatMsg".
        val newMsgIntent = Intent(x.app(), Class.forName(FLaunchClass))
        newMsgIntent.putExtra("type", "HqAbsChatMsg")
        newMsgIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

        // Request code 0 with FLAG_CANCEL_CURRENT replaces the previous pending intent each time a
        // notification is shown.
        val pendingIntentmsg = PendingIntent.getActivity(x.app(), 0, newMsgIntent, PendingIntent.FLAG_CANCEL_CURRENT)
        val notiBuilder = Notification.Builder(x.app())
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(FAppName)
                .setContentText(msg.getUserName())
                .setSmallIcon(FNotificationIcon)
                .setContentIntent(pendingIntentmsg)
                .setDefaults(Notification.DEFAULT_ALL)
                .setLights(Color.GREEN, 500, 1000)

        val nmanager = x.app().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification id 0 is reused, so each new message replaces the previous notification
        // instead of adding another.
        nmanager.notify(0, notiBuilder.build())
    }

    companion object {
        /**
         * Rows per page used by LoadHistoryMsgs.
         */
        private val FPageSize :Int = 20
        /**
         * Used both when launching the service and in the receiver's filter, so both must carry
         * the same value.
         */
        private var FMsgBroadcastAction :String = "heqia.messaging.broadcast"
        private var FSelf :HqUserBase? = null
        private var FProduct :HqProduct? = null
        private var FEnterpriseCode :String = ""
        private var FNotificationIcon :Int = -1
        private var FLaunchClass :String = ""
        private var FAppName :String = ""
        private var FInstance :HqMessageCenter? = null
        /**
         * The JvmName annotations rename the property accessors so they do not clash on the JVM
         * with the getInstance and setInstance functions below.
         */
        @get:JvmName("getInstanceVar") @set:JvmName("setInstanceVar")
        var Instance :HqMessageCenter? get() = FInstance; set(value) { FInstance = value }

        /**
         * Handlers run at the end of every Init call.
         */
        private val FHandlerList = ArrayList<(() -> Unit)>()

        /**
         * Lambdas are compared by reference. A handler added after Init does not run until Init is
         * called again.
         */
        fun AddInstanceCreateHandler(callback: () -> Unit){
            if (!FHandlerList.contains(callback)){
                FHandlerList.add(callback)
            }
        }

        fun getInstance() :HqMessageCenter?{
            return FInstance
        }

        fun setInstance(center :HqMessageCenter?){
            Instance = center
        }

        /**
         * The fields must be set before the constructor runs, because its init block reads them.
         * Calling Init again replaces FInstance without calling stop() on the previous instance.
         */
        fun Init(product :HqProduct, self :HqUserBase, enterpriceCode :String, notificationIcon :Int, launchclass :String, appName :String){
            FProduct = product
            FSelf = self
            FEnterpriseCode = enterpriceCode
            FNotificationIcon = notificationIcon
            FLaunchClass = launchclass
            FAppName = appName

            FInstance = HqMessageCenter()
            for (handler in FHandlerList) {
                handler!!.invoke()
            }
        }
    }
}
