/*
 * Runs network-disk downloads and uploads through xUtils HTTP and keeps them in one shared task
 * list. Companion.Init stores the user id, token, version and device id in static fields and
 * builds the single manager. That manager opens a per-user SQLite database and loads the saved
 * task rows into FAllTasks on a background thread. AddDownloadTask and AddUploadTask create an
 * HqTaskInfo, register an optional progress action and start the transfer. The xUtils callbacks
 * then write sizes into the task, fan them out through DispatchProgress, and update the status,
 * the database row and a success broadcast. StopTask, ContinueTask and DeleteTask act on tasks the
 * caller already holds, such as those returned by GetAllTasks.
 */
package com.talrara.heqia.netdisk.tasks;

import android.app.Application;
import android.content.Intent;
import android.os.Build;

import com.talrara.heqia.netdisk.HqNetDiskCore;
import com.talrara.heqia.netdisk.consts.HqNetDiskConsts;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.xutils.DbManager;
import org.xutils.common.Callback;
import org.xutils.common.task.PriorityExecutor;
import org.xutils.http.RequestParams;
import org.xutils.ex.DbException;
import org.xutils.ex.HttpException;
import org.xutils.x;

//网盘下载上传管理
public final class HqNetDiskDownloadUploadManager
{
    /**
     * Set by the constructor, so it stays null until Companion.Init or a direct construction has
     * run. Each later construction replaces it.
     */
    public static HqNetDiskDownloadUploadManager Instance;

    public static HqNetDiskDownloadUploadManager getInstance() {
        return Instance;
    }

    /**
     * These values are written only by Companion.Init. Every request reads them to build its
     * User-Agent header, and FUId also chooses the database directory.
     */
    private static String FUId = "";
    private static String FUserToken = "";
    private static String FVersion = "";
    private static String FImei = "";

    public static final class Companion {
        private final void setInstance(HqNetDiskDownloadUploadManager manager) {
            HqNetDiskDownloadUploadManager.Instance = manager;
        }

        public final HqNetDiskDownloadUploadManager getInstance() {
            return HqNetDiskDownloadUploadManager.Instance;
        }

        private final String getFUId() {
            return HqNetDiskDownloadUploadManager.FUId;
        }

        private final void setFUId(String uid) {
            HqNetDiskDownloadUploadManager.FUId = uid;
        }

        private final String getFUserToken() {
            return HqNetDiskDownloadUploadManager.FUserToken;
        }

        private final void setFUserToken(String userToken) {
            HqNetDiskDownloadUploadManager.FUserToken = userToken;
        }

        private final String getFVersion() {
            return HqNetDiskDownloadUploadManager.FVersion;
        }

        private final void setFVersion(String version) {
            HqNetDiskDownloadUploadManager.FVersion = version;
        }

        private final String getFImei() {
            return HqNetDiskDownloadUploadManager.FImei;
        }

        private final void setFImei(String imei) {
            HqNetDiskDownloadUploadManager.FImei = imei;
        }

        /**
         * The four values must be stored before the constructor runs, because the instance
         * initializer reads FUId for the database directory and the requests read the rest. The
         * new object registers itself as Instance, so the result of new is not kept.
         */
        public final void Init(String UId, String userToken, String Version, String Imei) {
            Intrinsics.checkParameterIsNotNull(UId, "UId");
            Intrinsics.checkParameterIsNotNull(userToken, "userToken");
            Intrinsics.checkParameterIsNotNull(Version, "version");
            Intrinsics.checkParameterIsNotNull(Imei, "imei");
            this.setFUId(UId);
            this.setFUserToken(userToken);
            this.setFVersion(Version);
            this.setFImei(Imei);
            new HqNetDiskDownloadUploadManager();
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

    }

    public static final HqNetDiskDownloadUploadManager.Companion Companion = new HqNetDiskDownloadUploadManager.Companion(null);

    /**
     * Drops every progress action of every task. Running transfers continue and still write their
     * sizes into HqTaskInfo, but no one is notified.
     */
    public final void UnRegisterAllTaskActions() {
        this.FTaskProgressActions.clear();
    }

    public final void UnRegisterTaskAction(HqTaskInfo taskInfo) {
        Intrinsics.checkParameterIsNotNull(taskInfo, "taskInfo");
        this.FTaskProgressActions.remove(taskInfo);
    }

    //注册任务的进度响应事件
    public final void RegisterTaskAction(HqTaskInfo taskInfo, Function2<? super Long, ? super Long, Unit> progress) {
        Intrinsics.checkParameterIsNotNull(taskInfo, "taskInfo");
        Intrinsics.checkParameterIsNotNull(progress, "progress");
        // A task can hold several actions. The list is created on the first registration and each
        // later call appends to it, so registering the same function twice makes it run twice per
        // update.
        if (this.FTaskProgressActions.get(taskInfo) == null) {
            ArrayList actions = new ArrayList();
            this.FTaskProgressActions.put(taskInfo, actions);
        }

        ArrayList list = (ArrayList)this.FTaskProgressActions.get(taskInfo);
        if (list == null) {
            Intrinsics.throwNpe();
        }

        list.add(progress);
    }

    // ：根据不同TaskType获取已有的任务列表
    public final List<HqTaskInfo> GetAllTasks(
            HqTaskType taskType) {
        Intrinsics.checkParameterIsNotNull(taskType, "taskType");
        // Returns a new list of the tasks in FAllTasks whose type equals taskType, in list order.
        // Changing the result leaves FAllTasks untouched, and no match gives an empty list.
        Iterable tasks = this.FAllTasks;
        Collection matched = (Collection)(new ArrayList());
        Iterator iterator = tasks.iterator();

        while(true) {
            Object element;
            do {
                if (!iterator.hasNext()) {
                    return (List)matched;
                }

                element = iterator.next();
            } while(!Intrinsics.areEqual(((HqTaskInfo)element).getTaskType(), taskType));

            matched.add(element);
        }
    }

    // ：从数据库加载所有下载记录
    public final void LoadAllDownloadTasks(Function1<? super List<HqTaskInfo>, Unit> callback) {

        // A local Function0 so the load can run on the thread started below. It carries the
        // caller's callback, which may be null.
        class LoadDownloadTasksAction implements Function0<Unit> {

            @Override
            public Unit invoke() {
                runLoad();
                return Unit.INSTANCE;
            }

            public void runLoad()  {
                // Any exception, whether from a missing manager or from the query, ends the load
                // without calling the callback.
                try {
                    DbManager manager = FDbManager;
                    if (manager == null) {
                        Intrinsics.throwNpe();
                    }
                    // Reads every HqTaskInfo row, whatever its task type, and hands the whole list
                    // to the callback on this background thread.
                    List<HqTaskInfo> list = (List)manager.selector(HqTaskInfo.class).findAll();
                    if (callback != null) {
                        Intrinsics.checkExpressionValueIsNotNull(list, "list");
                        callback.invoke(list);
                    }
                } catch (Exception e) {
                }
            }

            final Function1<? super List<HqTaskInfo>, Unit> callback;

            LoadDownloadTasksAction(Function1<? super List<HqTaskInfo>, Unit> callback) {
                super();
                this.callback = callback;
            }
        }
        // runs the load on a new background thread
        kotlin.concurrent.ThreadsKt.thread(true, false, null, null, -1, new LoadDownloadTasksAction(callback));
    }

    //：开始下载
    public final void AddDownloadTask(String taskId, String url, String fileName, String saveFilePath, Function2<? super Long, ? super Long, Unit> progress) {
        Intrinsics.checkParameterIsNotNull(taskId, "taskId");
        Intrinsics.checkParameterIsNotNull(url, "url");
        Intrinsics.checkParameterIsNotNull(fileName, "fileName");
        Intrinsics.checkParameterIsNotNull(saveFilePath, "saveFilePath");
        HqNetDiskCore instance = HqNetDiskCore.Companion.getInstance();
        if (instance == null) {
            Intrinsics.throwNpe();
        }

        String uid = instance.GetUId();
        // The task records the user id from HqNetDiskCore, whose instance must exist before any
        // task is added, or a NullPointerException is thrown.
        HqTaskInfo info = new HqTaskInfo(uid, taskId, url, fileName, saveFilePath, HqTaskType.download);
        // Registered before the request starts, so the first progress update already reaches the
        // action.
        if (progress != null) {
            this.RegisterTaskAction(info, (Function2)progress);
        }

        this.FAllTasks.add(info);
        this.DownloadFile(info, url, saveFilePath);
        DbManager manager = this.FDbManager;
        if (manager == null) {
            Intrinsics.throwNpe();
        }

        try {
            // The row is saved after the request has been started. A DbException reaches the
            // caller unchanged and unchecked through rethrow.
            manager.saveOrUpdate(info);
        } catch (DbException e) {
            throw rethrow(e);
        }
    }

    //：开始上传
    public final void AddUploadTask(String taskId, String url, String fileName, File file, Function2<? super Long, ? super Long, Unit> progress) {
        Intrinsics.checkParameterIsNotNull(taskId, "taskId");
        Intrinsics.checkParameterIsNotNull(url, "url");
        Intrinsics.checkParameterIsNotNull(fileName, "fileName");
        Intrinsics.checkParameterIsNotNull(file, "file");
        HqNetDiskCore instance = HqNetDiskCore.Companion.getInstance();
        if (instance == null) {
            Intrinsics.throwNpe();
        }

        String uid = instance.GetUId();
        // Unlike a download, an upload is only added to FAllTasks and is not saved to the
        // database, so it does not come back after a restart.
        HqTaskInfo info = new HqTaskInfo(uid, taskId, url, fileName, file, HqTaskType.upload);
        if (progress != null) {
            this.RegisterTaskAction(info, (Function2)progress);
        }
        this.FAllTasks.add(info);
        this.UploadFile(info, url, file);
    }

    public final boolean ContainsDownloadOrUpload(String url, HqTaskType type) {
        Intrinsics.checkParameterIsNotNull(url, "url");
        Intrinsics.checkParameterIsNotNull(type, "type");
        // Matches on both type and URL, so a download and an upload of the same URL are told
        // apart. For example, with only a download of U listed, asking for (U, upload) returns
        // false.
        Iterator iterator = this.FAllTasks.iterator();

        HqTaskInfo taskInfo;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            taskInfo = (HqTaskInfo)iterator.next();
        } while(!Intrinsics.areEqual(taskInfo.getTaskType(), type) || !Intrinsics.areEqual(taskInfo.getUrl(), url));

        return true;
    }

    //：继续上传/下载
    public final void ContinueTask(HqTaskInfo taskInfo) {
        Intrinsics.checkParameterIsNotNull(taskInfo, "taskInfo");
        String url;
        // A download restarts with the stored URL and save path, and the auto-resume set in
        // DownloadFile continues from the partial file. StopTask removed the progress actions, so
        // callers must register them again to keep getting updates.
        if (Intrinsics.areEqual(taskInfo.getTaskType(), HqTaskType.download)) {
            url = taskInfo.getUrl();
            this.DownloadFile(taskInfo, url, taskInfo.getSaveFilePath());
        } else if (Intrinsics.areEqual(taskInfo.getTaskType(), HqTaskType.upload)) {
            url = taskInfo.getUrl();
            File file = taskInfo.getUploadFile();
            if (file == null) {
                Intrinsics.throwNpe();
            }

            this.UploadFile(taskInfo, url, file);
        }

        // Set after the transfer has been started. A task type other than download or upload
        // starts nothing but is still marked Running.
        taskInfo.setStatus(HqTaskStatus.Running);
    }

    //：停止上传/下载，但不会删除下载和上传的配置记录
    public final void StopTask(HqTaskInfo taskInfo) {
        Intrinsics.checkParameterIsNotNull(taskInfo, "taskInfo");
        // The cancelled request's onCancelled callback does nothing, so stopping leaves the
        // status, the list entry and the database row unchanged.
        Callback.Cancelable cancelable = taskInfo.getCancelable();
        if (cancelable != null) {
            cancelable.cancel();
        }

        this.UnRegisterTaskAction(taskInfo);
    }

    //：当删除一个任务与Action的时候
    public final void DeleteTask(HqTaskInfo taskInfo) {
        Intrinsics.checkParameterIsNotNull(taskInfo, "taskInfo");
        // The transfer is cancelled and its actions removed before the task leaves the list and
        // the database. A DbException from the delete is rethrown unchecked.
        Callback.Cancelable cancelable = taskInfo.getCancelable();
        if (cancelable != null) {
            cancelable.cancel();
        }

        this.UnRegisterTaskAction(taskInfo);
        // The task's database row goes too, so that the next load does not bring it back.
        this.FAllTasks.remove(taskInfo);
        try {
            this.FDbManager.deleteById(HqTaskInfo.class, taskInfo.getID());
        } catch (DbException e) {
            throw rethrow(e);
        }
    }

    public HqNetDiskDownloadUploadManager() {
        // Instance is published before the database opens and before the saved tasks arrive. The
        // field and instance initializers have already run, so FDaoConfig is ready for getDb.
        Companion.setInstance(this);
        this.FDbManager = x.getDb(this.FDaoConfig);

        class myOneArgFn extends Lambda implements Function1
                {

                    myOneArgFn() {
                        super(1);
                    }

                    @Override
                    public Object invoke(Object o) {
                        invoke((List)o);
                        return Unit.INSTANCE;
                    }

                    public final void invoke(List tasks) {
                        Intrinsics.checkParameterIsNotNull(tasks, "tasks");
                        FAllTasks.addAll(tasks);
                    }

                }

        // The load is asynchronous: the constructor returns at once and FAllTasks gains the saved
        // rows later on the loader thread. GetAllTasks called right after Init may therefore not
        // include them yet.
        this.LoadAllDownloadTasks(new myOneArgFn());
    }

    private final void DispatchProgress(HqTaskInfo taskInfo) {
        // Calls every action registered for the task with (total, current), in that order. A task
        // with no registered actions is skipped.
        ArrayList<Function2<Long, Long, Unit>> list = FTaskProgressActions.get(taskInfo);
        if (list != null) {
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                Function2<Long, Long, Unit> action = (Function2)iterator.next();
                action.invoke(taskInfo.getTotalSize(), taskInfo.getCurrentSize());
            }
        }
    }

    @SuppressWarnings("all")
    private final void DownloadFile(HqTaskInfo taskInfo, String url, String saveFilePath) {
        RequestParams params = new RequestParams(url);
        params.setSaveFilePath(saveFilePath);
        // Auto-rename is off so the file is written exactly at saveFilePath. Auto-resume continues
        // an existing partial file, and cancel-fast lets StopTask interrupt the transfer promptly.
        params.setAutoRename(false);
        params.setAutoResume(true);
        params.setCancelFast(true);
        // The header value is built from the Init values and the device model. Uploads send the
        // same string.
        params.addHeader("User-Agent", "{IMEI:\"" + HqNetDiskDownloadUploadManager.Companion.getFImei() + "\",Model:\"" + Build.MODEL + "\",OSType:1,AppVersion:\"" + HqNetDiskDownloadUploadManager.Companion.getFVersion() + "\",UserToken:\"" + HqNetDiskDownloadUploadManager.Companion.getFUserToken() + "\"}");
        // All downloads share one executor with 3 threads.
        params.setExecutor(FDownloadExecutor);
        class myCallBack implements Callback.ProgressCallback<File>{
            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Actions are dropped on every error. Only an HttpException marks the task Error
                // and saves that, so other failures keep the previous status and row.
                UnRegisterTaskAction(taskInfo);
                // refused by the server (the file is gone): the task list shows it as failed and offers to delete it
                if (ex instanceof HttpException) {
                    taskInfo.setStatus(HqTaskStatus.Error);
                    // and stays failed after a restart
                    try {
                        FDbManager.saveOrUpdate(taskInfo);
                    } catch (DbException e) {
                        throw rethrow(e);
                    }
                }
            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onSuccess(File result) {
                // DispatchProgress must run before UnRegisterTaskAction, or the final update would
                // find no actions. The finished download stays in FAllTasks.
                taskInfo.Done();
                DispatchProgress(taskInfo);
                UnRegisterTaskAction(taskInfo);
                // The broadcast is sent only when x.app() is set. The row is saved afterwards, so
                // the finished state survives a restart.
                Intent intent = new Intent(HqNetDiskConsts.Companion.getBroadcastAction_DownloadSuccess());
                Application app = x.app();
                if (app != null) {
                    app.sendBroadcast(intent);
                }
                DbManager manager = FDbManager;
                if (manager == null) {
                    Intrinsics.throwNpe();
                }
                try {
                    manager.saveOrUpdate(taskInfo);
                } catch (DbException e) {
                    throw rethrow(e);
                }
            }

            @Override
            public void onWaiting() {

            }

            @Override
            public void onStarted() {

            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                // Example: total 1000 and current 250 are stored here, then each action receives
                // (1000, 250).
                taskInfo.setTotalSize(total);
                taskInfo.setCurrentSize( current);
                DispatchProgress(taskInfo);
            }
        }
        // The Cancelable is kept on the task so StopTask and DeleteTask can cancel it. This
        // request runs on FDownloadExecutor, while uploads use the xUtils default executor.
        Callback.Cancelable cancelable = x.http().get(params, new myCallBack());
        taskInfo.setCancelable(cancelable);
    }

    private final void UploadFile(HqTaskInfo taskInfo, String url, File uploadFile) {
        RequestParams params = new RequestParams(url);
        params.addHeader("User-Agent", "{IMEI:\"" + HqNetDiskDownloadUploadManager.Companion.getFImei() + "\",Model:\"" + Build.MODEL + "\",OSType:1,AppVersion:\"" + HqNetDiskDownloadUploadManager.Companion.getFVersion() + "\",UserToken:\"" + HqNetDiskDownloadUploadManager.Companion.getFUserToken() + "\"}");
        // A multipart post whose file goes in the part named File.
        params.setMultipart(true);
        params.setAutoRename(false);
        params.setAutoResume(true);
        params.setCancelFast(true);
        params.addBodyParameter("File", uploadFile);
        // The reply is read as text. Read as a file, xUtils would keep it in its disk cache under the
        // URL and lock it while the upload runs, so that another upload into the same folder failed
        // before it was sent.
        class myCallBack implements Callback.ProgressCallback<String>{
            @Override
            public void onCancelled(Callback.CancelledException cex) {
                Intrinsics.checkParameterIsNotNull(cex, "cex");
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Intrinsics.checkParameterIsNotNull(ex, "ex");
                // The status becomes Error on any failure, but it is not saved to the database.
                HqNetDiskDownloadUploadManager.this.UnRegisterTaskAction(taskInfo);
                // A failed upload stays listed as failed, as a failed download does; the task list
                // offers to delete it.
                taskInfo.setStatus(HqTaskStatus.Error);
            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onSuccess(String result) {
                Intrinsics.checkParameterIsNotNull(result, "result");
                // Same order as for downloads: the final dispatch runs first, then the actions are
                // unregistered. Unlike a download, the finished upload is also removed from
                // FAllTasks.
                taskInfo.Done();
                HqNetDiskDownloadUploadManager.this.DispatchProgress(taskInfo);
                HqNetDiskDownloadUploadManager.this.UnRegisterTaskAction(taskInfo);
                HqNetDiskDownloadUploadManager.this.FAllTasks.remove(taskInfo);
                Intent intent = new Intent(HqNetDiskConsts.Companion.getBroadcastAction_UploadSuccess());
                Application app = x.app();
                if (app != null) {
                    app.sendBroadcast(intent);
                }
            }

            @Override
            public void onWaiting() {

            }

            @Override
            public void onStarted() {

            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                taskInfo.setTotalSize(total);
                taskInfo.setCurrentSize(current);
                DispatchProgress(taskInfo);
            }

        }
        Callback.Cancelable cancelable = x.http().post(params, new myCallBack());
        taskInfo.setCancelable(cancelable);

    }

    /**
     * Progress actions per task. An entry lives from registration until the task finishes, fails,
     * is stopped or is deleted, or until all actions are cleared.
     */
    private final ConcurrentHashMap<HqTaskInfo, ArrayList<Function2<Long, Long, Unit>>> FTaskProgressActions = new ConcurrentHashMap();
    /**
     * A Vector, whose methods synchronize, because the loader thread adds the saved tasks while
     * callers add and remove tasks from other threads.
     */
    private final Vector<HqTaskInfo> FAllTasks = new Vector();
    private DbManager FDbManager;
    private DbManager.DaoConfig FDaoConfig;
    /**
     * Static, so every manager created by Init shares this one download executor.
     */
    private static final PriorityExecutor FDownloadExecutor = new PriorityExecutor(3, true);

    {
        // Runs before the constructor body, which passes FDaoConfig to getDb. The database lives
        // in a directory named after FUId, so each user id gets its own file, and write-ahead
        // logging lets the loader thread read while other threads write.
        this.FDaoConfig = (new DbManager.DaoConfig()).setDbName("heqia.netdisk.db").setDbDir(x.app().getDatabasePath(Companion.getFUId())).setDbVersion(2).setDbOpenListener((DbManager.DbOpenListener) (new DbManager.DbOpenListener() {
            public final void onDbOpened(DbManager db) {
                Intrinsics.checkExpressionValueIsNotNull(db, "db");
                db.getDatabase().enableWriteAheadLogging();
            }
        }));
    }

    // Rethrows checked exceptions unchanged without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original exception object propagates as it is. The
        // RuntimeException return type only lets callers write throw rethrow(e) to end the path;
        // the method never returns normally.
        throw (T) thrown;
    }
}
