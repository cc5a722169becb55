/*
 * Turns push broadcasts into app events and system notifications, and reads or deletes stored
 * pushes in a per-user database. The companion Init must run first: it saves the user, the
 * notification icon, the launch class and the app name in static fields, then builds Instance.
 * Instance's init block creates the database config under the user's name and registers the
 * broadcast receiver, and Init then runs the registered creation handlers. Each incoming message
 * is parsed from JSON, and its params string is parsed again by ParseParams, before dispatch and
 * display; stop unregisters the receiver.
 */
package com.talrara.heqia.os.pushes

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.graphics.Color

import com.talrara.heqia.HqActions
import com.talrara.heqia.base.HqUserBase
import com.talrara.heqia.msgcenter.classes.HqPushMsg
import com.talrara.heqia.msgcenter.classes.HqPushMsgParam
import com.talrara.heqia.msgcenter.classes.HqPushMsgParamArgs
import com.talrara.heqia.os.HqPlatformCore
import com.talrara.heqia.os.events.HqAppEventCenter

import org.json.JSONException
import org.json.JSONObject
import org.xutils.DbManager
import org.xutils.db.annotation.Column
import org.xutils.x

import kotlin.concurrent.thread

/**
 *
 * HqPushCenter 推送中心，处理平台推送信息和各App推送的信息
 *
 */
class HqPushCenter {
    private var FDaoConfig: DbManager.DaoConfig
    /**
     * Stays null until the end of the init block, so any database call made before construction
     * finishes would fail.
     */
    private var FDbManager: DbManager? = null
    private val MyReceiver: BroadcastReceiver

    /**
     * 通过一个Cursor构造一个HqPushMsg对象
     */
    private fun Column2Push(cursor: Cursor): HqPushMsg{
        // Every declared field of HqPushMsg needs a @Column annotation, because a missing one
        // makes the assignment to the non-null col fail.
        val fs = HqPushMsg::class.java.declaredFields
        val o = HqPushMsg()

        var val1: Int
        var columnName: String
        var col: Column

        for(f in fs){
            f.isAccessible = true
            col = f.getAnnotation(Column::class.java)
            columnName = col.name

            val1 = cursor.getColumnIndex(columnName)

            // Only String, Int, Long and Boolean fields are filled, and others keep their
            // defaults. Booleans are stored as integers, and any positive value is true: 1 gives
            // true and 0 gives false.
            when(f.type){
                String::class.java -> f.set(o,cursor.getString(val1))
                Int::class.java -> f.set(o, cursor.getInt(val1))
                Long::class.java -> f.set(o, cursor.getLong(val1))
                Boolean::class.java -> f.set(o, cursor.getInt(val1)>0)
            }
        }
        return o
    }

    /**
     * 根据不同的Protocol对推送消息进行协议处理
     */
    private fun HandlePushMessages(msg: HqPushMsg){
        // Only QhAppMsg and QhSysMsg produce an event, and other protocols are ignored here. The
        // title is built as "[subject]title": subject "Order" and title "Paid" give "[Order]Paid".
        when(msg.getProtocol()){
            "QhAppMsg"->{
                // Null when args failed to parse, and then no app event is sent.
                val args = msg.getParamsObj()?.getArgsObj()
                if(args != null){
                    HqAppEventCenter.SendAppEvent(args.getAppId(),"["+msg.getSubject()+"]"+msg.getTitle(),msg.getContent(),"")
                }
            }
            "QhSysMsg"->{
                HqAppEventCenter.SendAppEvent(HqPlatformCore.Instance!!.PlatformAppId,"["+msg.getSubject()+"]"+msg.getTitle(),msg.getContent(),"")
            }
        }
    }

    /**
     * 解析推送消息的参数
     */
    private fun ParseParams(s: String): HqPushMsgParam{
        // action, isShow, tmpl, args and time are required: a missing one throws JSONException,
        // which skips the remaining steps and returns the result partly filled. click and items
        // are optional.
        var val1: JSONObject
        val result = HqPushMsgParam()

        try {
            val1 = JSONObject(s)
            result.setAction(val1.getString("action"))
            result.setShow(val1.getBoolean("isShow"))
            result.setTmpl(val1.getString("tmpl"))

            try {
                result.setClick(val1.getString("click"))
            } catch (e: Exception) {
            }

            try {
                result.setItems(val1.getJSONArray("items"))
            } catch (e: Exception) {
            }

            result.setArgs(val1.getString("args"))
            result.setTime(val1.getString("time"))

            // args holds a second JSON string that is parsed on its own. If it is invalid, ArgsObj
            // is never set, and QhAppMsg messages are then skipped.
            val1 = JSONObject(result.getArgs())
            result.setArgsObj(HqPushMsgParamArgs())

            try {
                result.getArgsObj()!!.setAppId(val1.getString("appId"))
            } catch (e: Exception) { }

            try{
                result.getArgsObj()!!.setAppName(val1.getString("appName"))
            }catch(e: Exception) {}
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * 发送系统通知
     */
    private fun ShowNotification(msg: HqPushMsg){
        // The launch class is looked up by name from Init, and the protocol is passed to the
        // activity as the "type" extra.
        val intent = Intent(x.app(), Class.forName(FLaunchClass))
        intent.putExtra("type", msg.getProtocol())
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces the pending intent of the previous
        // notification each time.
        val pendingIntent = PendingIntent.getActivity(x.app(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        val notification = android.app.Notification.Builder(x.app())
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(FAppName)
                .setContentText(msg.getTitle())
                .setSmallIcon(FNotificationIcon)
                .setContentIntent(pendingIntent)
                .setDefaults(android.app.Notification.DEFAULT_SOUND or android.app.Notification.DEFAULT_VIBRATE or android.app.Notification.DEFAULT_LIGHTS)
                .setLights(Color.GREEN, 500, 1000)
                .build();

        val manager = x.app().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager;
        // The fixed id 0 makes each notification replace the one before it, so they never stack.
        manager.notify(0, notification);
    }

    /**
     * 删除一条信息
     */
    fun DeletePush(push: HqPushMsg){
        // Runs on a background thread, and a failure is only printed, so the caller gets no
        // result.
        thread(start = true) {
            try{
                FDbManager!!.delete(push)
            }catch(ex: Exception){
                ex.printStackTrace()
            }
        }
    }

    /**
     * 加载历史消息记录
     */
    fun LoadHistoryPushes(callback: (List<HqPushMsg>?) -> Unit){
        // The callback runs on the worker thread. It gets the list, possibly empty, on success, or
        // null on any failure.
        thread(start = true) {
            try{
                val rst = ArrayList<HqPushMsg>()
                val cursor = FDbManager!!.execQuery("select * from pushmessages")
                try{
                    while(cursor.moveToNext()){
                        val newpush = Column2Push(cursor)
                        // Each row's raw params string is parsed so that the stored pushes carry
                        // the same param objects as live ones.
                        newpush.setParamsObj(ParseParams(newpush.getParams()))
                        rst.add(newpush)
                    }
                }finally{
                    // The cursor is closed even when mapping a row throws.
                    cursor.close()
                }
                callback.invoke(rst)
            }catch(ex: Exception){
                ex.printStackTrace()
                callback.invoke(null)
            }
        }
    }

    /**
     * 发送一条测试通知
     */
    fun SendANotification(){
        // Fixed test text; it only shows a notification and sends no app event.
        val p = HqPushMsg()
        p.setContent("在哪里")
        p.setTitle("哈哈")
        p.setProtocol("QhSysMsg")
        ShowNotification(p)
    }

    /**
     * 停止推送服务（注销广播接收器）
     */
    fun stop(){
        // Undoes the registration made in the init block.
        x.app().unregisterReceiver(MyReceiver)
    }

    public companion object{

        /**
         * Null until Init runs.
         */
        public var Instance: HqPushCenter? = null

        /**
         * The only action the receiver is registered for.
         */
        private var FPushBroadcastAction: String = "heqia.push.broadcast"

        private var FNotificationIcon: Int = -1

        private var FLaunchClass: String = ""

        private var FAppName: String = ""

        private var FSelf: HqUserBase? = null

        /**
         * 添加回调，在Init创建实例后依次调用
         */
        public fun AddInstanceCreateHandler(callback: () -> Unit){
            // Duplicates are detected by lambda equality, so passing the same function instance
            // again is ignored. Handlers run only inside Init, so one added after Init waits for
            // the next Init call.
            if(!FHandlerList.contains(callback)){
                FHandlerList.add(callback)
            }
        }

        private val FHandlerList: ArrayList<() -> Unit> = ArrayList<() -> Unit>()

        /**
         * The static fields are set before construction because the init block reads FSelf and
         * ShowNotification reads the icon, launch class and app name.
         */
        public fun Init(self: HqUserBase, notificationIcon: Int, launchclass: String, appName: String){
            FSelf = self
            FNotificationIcon = notificationIcon
            FLaunchClass = launchclass
            FAppName = appName
            Instance = HqPushCenter()
            for(ha in FHandlerList){
                ha()
            }
        }
    }

    init {
        FDaoConfig = DbManager.DaoConfig()
                .setDbName("heiqa.pushes.db")
        // Each user gets a database directory named after FSelf.Name.
        FDaoConfig.setDbDir(x.app().getDatabasePath(FSelf!!.Name))
        FDaoConfig.setDbVersion(2)
        // Write-ahead logging is enabled each time the database opens.
        FDaoConfig.setDbOpenListener(object: DbManager.DbOpenListener{
            override fun onDbOpened(db: DbManager) {
                db.getDatabase().enableWriteAheadLogging()
            }
        })

        MyReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Broadcasts without a "msg" extra, or with invalid JSON, are dropped silently.
                // Missing keys become empty strings through optString.
                val msg = intent?.getStringExtra("msg") ?: return

                val obj = try { JSONObject(msg) } catch (e: JSONException) { return }
                val m = HqPushMsg()
                m.setToId(obj.optString("owner"))
                m.setProtocol(obj.optString("protocol"))
                m.setSubject(obj.optString("subject"))
                m.setTitle(obj.optString("title"))
                m.setContent(obj.optString("content"))
                m.setParams(obj.optString("params"))
                m.setTime(obj.optString("time"))

                m.setParamsObj(ParseParams(m.getParams()))

                //处理推送消息
                HandlePushMessages(m)
                ShowNotification(m)
            }
        }

        if(FSelf==null){
            throw Exception("Must call Init first!")
        }

        FDbManager = x.getDb(FDaoConfig)

        // Only senders holding HqActions.BROADCAST_PERMISSION can deliver, and with a null handler
        // onReceive runs on the main thread.
        x.app().registerReceiver(MyReceiver, IntentFilter(FPushBroadcastAction), HqActions.BROADCAST_PERMISSION, null)
    }
}
