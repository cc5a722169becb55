/*
 * Collects app events sent as system broadcasts, stores each in a per-user SQLite database through
 * xUtils, and passes them to registered slots on a background thread. Companion.Init records the
 * user, then builds the instance, which opens the database and registers the receiver, and then
 * runs the queued creation handlers. A broadcast reaches SendMessage, which saves the event and
 * appends it to FEvents. The loop started by Start drains that queue into DispatchMessage, which
 * calls every registered slot. The Load methods query stored rows on worker threads and rebuild
 * events with Cursor2Event, while Remove, ClearAllEvents and SetAppEventsStatus change rows
 * directly.
 */
package com.talrara.heqia.os.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.util.Log;

import com.talrara.heqia.HqActions;
import com.talrara.heqia.base.HqUserApp;
import com.talrara.heqia.os.HqPlatformCore;

import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.xutils.DbManager;
import org.xutils.db.annotation.Column;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.x;

public final class HqAppEventCenter {
    /**
     * Guarded by locking the list itself; DispatchMessage holds the same lock, so register and
     * unregister wait while a dispatch runs.
     */
    private final ArrayList<IHqAppEventSlot> FEventSlots = new ArrayList<>();
    /**
     * Shared between the receiver thread, which adds, and the dispatch loop, which removes, hence
     * a concurrent queue.
     */
    private final ConcurrentLinkedQueue<HqAppEvent> FEvents = new ConcurrentLinkedQueue<>();
  private DbManager FDbManager;
    /**
     * Volatile so the dispatch loop sees a Stop from another thread on its next check.
     */
    private volatile boolean FRunning;
    /**
     * Reads the same extra keys that Companion.SendAppEvent writes; a missing appid is passed on
     * as an empty string.
     */
    private final BroadcastReceiver FEventReceiver = (BroadcastReceiver) (new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String appId = intent.getStringExtra("appid");
                HqAppEventCenter.this.SendMessage(
                        appId != null ? appId : "",
                        intent.getStringExtra("event"),
                        intent.getStringExtra("args"),
                        intent.getStringExtra("badge")
                );
            }
        }
    });

   private final HqAppEvent Cursor2Event(Cursor cursor) {
        try {
            HqAppEvent event = new HqAppEvent();
            Field[] fields = HqAppEvent.class.getDeclaredFields();
            int index = 0;

            for(int count = fields.length; index < count; ++index) {
                Field field = fields[index];
                field.setAccessible(true);
                Column column = field.getAnnotation(Column.class);
                if(column != null) {
                    int columnIndex = cursor.getColumnIndex(column.name());
                    Class type = field.getType();
                    if(Intrinsics.areEqual(type, String.class)) {
                        field.set(event, cursor.getString(columnIndex));
                    } else if(Intrinsics.areEqual(type, Integer.TYPE)) {
                        field.set(event, cursor.getInt(columnIndex));
                    } else if(Intrinsics.areEqual(type, Long.TYPE)) {
                        field.set(event, cursor.getLong(columnIndex));
                    } else if(Intrinsics.areEqual(type, Boolean.TYPE)) {
                        field.set(event, Boolean.valueOf(cursor.getInt(columnIndex) > 0));
                    }
                }
            }

            if(event.getApp() == null) {
                HqPlatformCore platform = HqPlatformCore.Companion.getInstance();
                if(platform == null) {
                    Intrinsics.throwNpe();
                }

                event.setApp(platform.FindUserAppByAppId(event.getAppId()));
            }

            if(event.getApp() == null) {
                Log.e("exception", "app=null, id=" + event.getAppId());
            }

            return event.getApp() != null?event:null;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Runs on the receiver's thread. An appId with no matching app drops the event. A null
     * content, args or badge extra fails the HqAppEvent constructor's null check. A failed save is
     * only printed and the event is still queued, so slots can get events that were never stored.
     */
    private final void SendMessage(String appId, String content, String args, String badge) {
        HqPlatformCore platform = HqPlatformCore.Companion.getInstance();
        if(platform == null) {
            Intrinsics.throwNpe();
        }

        HqUserApp app = platform.FindUserAppByAppId(appId);
        if(app != null) {
            HqAppEvent event = new HqAppEvent(app, content, args, badge);
            event.setReaded(false);

            try {
                DbManager manager = this.FDbManager;
                if(manager == null) {
                    Intrinsics.throwNpe();
                }

                manager.save(event);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Delivered only by the loop in Start, so nothing reaches the slots until Start has
            // been called.
            this.FEvents.add(event);
        }
    }

    /**
     * Reads FCurrUser, so the user must be set first. The database sits in a subdirectory named
     * after the user, under the database path for the product code, which gives each user a
     * separate history. The receiver is registered with HqActions.BROADCAST_PERMISSION, so only
     * senders holding that permission reach it. No handler is given, so onReceive runs on the main
     * thread.
     */
    private HqAppEventCenter(String procuctcode) {

        File file = new File(x.app().getDatabasePath(procuctcode), Companion.getFCurrUser());

        // Write-ahead logging is switched on when the database opens, so the worker-thread queries
        // can read while the receiver writes.
        this.FDbManager = x.getDb(new DbManager.DaoConfig()
                .setDbName("heiqa.appevents.db")
                .setDbDir(file)
                .setDbVersion(2)
                .setDbOpenListener(new DbManager.DbOpenListener() {
                    @Override
                    public void onDbOpened(DbManager db) {
                        Intrinsics.checkExpressionValueIsNotNull(db,"db");
                        //启用预写日志
                        db.getDatabase().enableWriteAheadLogging();
                    }
                }));

        //注册广播
        x.app().registerReceiver(this.FEventReceiver, new IntentFilter(HqActions.Companion.getBROADCAST_RECEIVED_APP_EVENT()), HqActions.BROADCAST_PERMISSION, null);
    }

    /**
     * The worker thread passes the newest event of each app to the callback, newest app first.
     * SQLite fills the bare columns of a max() aggregate from the row holding that maximum. Rows
     * that fail to convert are skipped. If the query fails, the error is printed and the callback
     * still gets whatever was collected, possibly an empty list. The callback runs on the worker
     * thread.
     */
    public final void LoadHistoryEvents(Function1<? super List<? extends HqAppEvent>, Unit> callback) {
        Intrinsics.checkParameterIsNotNull(callback, "callback");
        // Kotlin's thread(start, isDaemon, contextClassLoader, name, priority, block): started at
        // once, non-daemon, default name and priority.
        ThreadsKt.thread(true, false, null, null, 0, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                this.doInvoke();
                return Unit.INSTANCE;
            }

            public final void doInvoke() {
               List<HqAppEvent> result = new ArrayList<>();

                try {
                    Cursor cursor = HqAppEventCenter.this.FDbManager.execQuery(" select *, max(Time) from  appevents group by AppId order by Time desc ");
                    while (cursor.moveToNext()){
                        try {
                            HqAppEvent event = HqAppEventCenter.this.Cursor2Event(cursor);
                            if (event != null){
                                result.add(event);
                            }
                        } catch (Exception e) {
                        }
                    }


                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(callback != null) {
                   callback.invoke(result);
                }

            }
        });
    }


    /**
     * Deletes every stored row; events already in FEvents are still dispatched.
     */
    public final void ClearAllEvents(){
        try {
            FDbManager.execNonQuery("delete from appevents");
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Deletes every row whose Id equals the event's Id; the object itself is unchanged.
     */
    public final void Remove(HqAppEvent event) {
        try {
            FDbManager.delete(HqAppEvent.class, WhereBuilder.b("Id", "=", Integer.valueOf(event.getId())));
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public final void Remove(String appid) {
        Intrinsics.checkParameterIsNotNull(appid, "appid");
        try {
            FDbManager.delete(HqAppEvent.class, WhereBuilder.b("AppId", "=", appid));
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * index is a zero-based page number: with FPageSize 5, index 2 builds "limit 10, 5" and
     * returns rows 11 to 15 of that app's events, newest first. The callback runs on the worker
     * thread, and a failure is rethrown there, in which case the callback is not invoked.
     */
    public final void LoadAppEvents(String appid, int index, Function1<? super List<? extends HqAppEvent>, Unit> callback) {
        Intrinsics.checkParameterIsNotNull(appid, "appid");
        Intrinsics.checkParameterIsNotNull(callback, "callback");
       final List<HqAppEvent> result = new ArrayList<>();
        ThreadsKt.thread(true, false, null, null, 0, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                this.doInvoke();
                return Unit.INSTANCE;
            }

            public final void doInvoke() {
                try {
                    // Single quotes are doubled so the id stays inside the SQL string literal
                    final String sql = "select * from appevents where AppId='" + appid.replace("'", "''") + "' order by Time desc limit " +  index * FPageSize + ", " +  FPageSize;

                     final  Cursor cursor = FDbManager.execQuery(sql);
                    try {
                        while (cursor.moveToNext()){
                            HqAppEvent event = HqAppEventCenter.this.Cursor2Event(cursor);
                            if (event != null){
                                result.add(event);
                            }
                        }
                    } finally {
                        // Runs even when conversion throws, before that throwable reaches the
                        // outer catch.
                        cursor.close();
                    }

                    if(callback != null) {
                       callback.invoke(result);
                    }
                } catch (Throwable e) {
                    throw rethrow(e);
                }
            }
        });

    }

    /**
     * Runs on the caller's thread. SQLite matches column names regardless of case, so Appid
     * updates the AppId column. Booleans are written as 1 or 0, the form Cursor2Event reads back.
     * Failures are ignored.
     */
    public final void SetAppEventsStatus(String appid, boolean readed) {
        Intrinsics.checkParameterIsNotNull(appid, "appid");

        try {
            StringBuilder sql = new StringBuilder();
            sql.append("update appevents set Readed=");
            sql.append(readed ? 1 : 0);
            sql.append(" where Appid='");
            sql.append(appid.replace("'", "''"));
            sql.append('\'');
            this.FDbManager.execNonQuery(sql.toString());
        } catch (Exception e) {
        }
    }

    public final void RegistEventSlot(HqAppEventCenter.IHqAppEventSlot slot) {
        Intrinsics.checkParameterIsNotNull(slot, "slot");
        synchronized (this.FEventSlots){
            this.FEventSlots.add(slot);
        }
    }

    public final void UnRegistEventSlot(HqAppEventCenter.IHqAppEventSlot slot) {
        Intrinsics.checkParameterIsNotNull(slot, "slot");
        synchronized (this.FEventSlots){
            this.FEventSlots.remove(slot);
        }
    }

    public final boolean getIsRuning() {
        return this.FRunning;
    }

    /**
     * Looks up App once if it is missing, before the first slot is called. Slots are then called
     * in registration order on the dispatch thread while the list is locked.
     */
    protected void DispatchMessage(HqAppEvent event) {
        Intrinsics.checkParameterIsNotNull(event, "event");
        synchronized (this.FEventSlots){
           for (IHqAppEventSlot slot:this.FEventSlots) {
               if(event.getApp() == null) {
                   HqPlatformCore platform = HqPlatformCore.Companion.getInstance();
                   if(platform == null) {
                       Intrinsics.throwNpe();
                   }

                   event.setApp(platform.FindUserAppByAppId(event.getAppId()));
               }

               slot.OnAppEventReceived(event);
           }
        }
    }

    public static final HqAppEventCenter access$getInstance$cp() {
        return Instance;
    }

    public static final void access$setFDbManager$p(HqAppEventCenter center, DbManager manager) {
        center.FDbManager = manager;
    }

    public static final void access$setFRunning$p(HqAppEventCenter center, boolean running) {
        center.FRunning = running;
    }

    /**
     * Does nothing if already running; the flag is set before the thread starts, and the loop ends
     * once Stop clears it.
     */
    public final void Start() {
       if(!this.FRunning) {
            this.FRunning = true;
           ThreadsKt.thread(true, false, null, null, 0, new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    this.doInvoke();
                    return Unit.INSTANCE;
                }

                public final void doInvoke() {
                    try {
                       while (HqAppEventCenter.this.FRunning) {
                            // Drains the queue without pausing; the one-second sleep runs only
                            // when the queue is empty, so a new event can wait up to a second.
                            while (HqAppEventCenter.this.FEvents.size() > 0) {
                                // Peek before dispatching and poll after, so an event leaves the
                                // queue only once DispatchMessage returns. If a slot throws, the
                                // event is not removed and the thread ends through rethrow.
                                HqAppEvent event = HqAppEventCenter.this.FEvents.peek();
                                if(event != null) {
                                    HqAppEventCenter.this.DispatchMessage(event);
                                    HqAppEventCenter.this.FEvents.poll();
                                }
                            }

                            Thread.sleep(1000L);
                        }
                    } catch (Throwable e) {
                        throw rethrow(e);
                    }
                }
            });
       }
    }

    /**
     * Clears the static creation handlers, so a later Init runs none of them. unregisterReceiver
     * throws when the receiver is not registered, and that is ignored. A later Start restarts the
     * loop but does not register the receiver again.
     */
    public final void Stop() {
        FHandlerList.clear();
        this.FRunning = false;

        try {
            x.app().unregisterReceiver(this.FEventReceiver);
        } catch (Exception e) {
        }

    }

    public HqAppEventCenter(String productCode, DefaultConstructorMarker marker) {
        this(productCode);
    }

    // Rethrows any throwable, checked ones included, without wrapping it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Rows per page in LoadAppEvents, read on each call.
     */
    public static  int FPageSize = 5;
    public static final HqAppEventCenter.Companion Companion;
    public static HqAppEventCenter getInstance() { return FInstance; }
    public static void init(String procuctcode, String user) { Companion.Init(procuctcode, user); }
    public static void SendAppEvent(String appid, String content, String args, String badge) { Companion.SendAppEvent(appid, content, args, badge); }
    public static void AddInstanceCreateHandler(Function0<Unit> callback) { Companion.AddInstanceCreateHandler(callback); }
    private static String FCurrUser = "";
    /**
     * Init and setInstance assign this and Instance together.
     */
    private static HqAppEventCenter FInstance;
    public static HqAppEventCenter Instance;
   /**
    * Run after each Init creates an instance; emptied by Stop.
    */
   private static final ArrayList<Function0<Unit>> FHandlerList = new ArrayList<>();

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * The user is stored before the constructor runs because the constructor builds the
         * database directory from it. Each call creates a new instance with its own receiver and
         * replaces both static references, leaving the previous instance running. Handlers run on
         * the caller's thread after the references are set.
         */
        public final void Init(String procuctcode, String user) {
            Intrinsics.checkParameterIsNotNull(procuctcode, "procuctcode");
            Intrinsics.checkParameterIsNotNull(user, "user");
            HqAppEventCenter.FCurrUser = user;
            HqAppEventCenter.Instance = HqAppEventCenter.FInstance = (new HqAppEventCenter( procuctcode, null));
            Iterator<Function0<Unit>> iterator = HqAppEventCenter.FHandlerList.iterator();
            while(iterator.hasNext()) {
                Function0<Unit> handler = iterator.next();
                handler.invoke();
            }

        }

        /**
         * Goes through a system broadcast rather than calling SendMessage, so the event is stored
         * and queued only where a registered receiver picks it up.
         */
        public final void SendAppEvent(String appid, String content, String args, String badge) {
            Intent intent;
            Intrinsics.checkParameterIsNotNull(appid, "appid");
            Intrinsics.checkParameterIsNotNull(content, "content");
            Intrinsics.checkParameterIsNotNull(args, "args");
            Intrinsics.checkParameterIsNotNull(badge, "badge");
            intent = new Intent(HqActions.Companion.getBROADCAST_RECEIVED_APP_EVENT());
            intent.putExtra("appid", appid);
            intent.putExtra("event", content);
            intent.putExtra("args", args);
            intent.putExtra("badge", badge);
            x.app().sendBroadcast(intent);
        }

        public final int getFPageSize() {
            return FPageSize;
        }

        public final HqAppEventCenter getInstance() {
            return (HqAppEventCenter.Companion.getFInstance());
        }

        public final void setInstance(HqAppEventCenter center) {
            HqAppEventCenter.Instance = HqAppEventCenter.FInstance = center;
        }

        public static final void access$setFCurrUser$p(HqAppEventCenter.Companion companion, String user) {
            companion.setFCurrUser(user);
        }

        private final String getFCurrUser() {
            return HqAppEventCenter.FCurrUser;
        }

        private final void setFCurrUser(String user) {
            HqAppEventCenter.FCurrUser = user;
        }

        private final HqAppEventCenter getFInstance() {
            return HqAppEventCenter.FInstance;
        }

        private final void setFInstance(HqAppEventCenter center) {
            HqAppEventCenter.FInstance = center;
        }


        /**
         * Skips a callback already present by equals, so the same object runs once per Init.
         */
        public final void AddInstanceCreateHandler(Function0<Unit> callback) {
            Intrinsics.checkParameterIsNotNull(callback, "callback");
            if(!this.getFHandlerList().contains(callback)) {
                this.getFHandlerList().add(callback);
            }
        }

        private final ArrayList<Function0<Unit>> getFHandlerList() {
            return HqAppEventCenter.FHandlerList;
        }

    }

    /**
     * Called on the dispatch thread, once per event for each registered slot.
     */
    public interface IHqAppEventSlot {
        void OnAppEventReceived(HqAppEvent event);
    }

    static {
        Companion = new HqAppEventCenter.Companion((DefaultConstructorMarker)null);
    }
}
