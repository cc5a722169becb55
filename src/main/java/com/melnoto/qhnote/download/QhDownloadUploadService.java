/*
 * Android service that owns the static QhTasksManager, which other code reaches through
 * getTaskManager(), and a QhTimerTaskMgr built with this service as its listener. The first
 * onStart creates the manager and starts the timer. Each executeTimerTask call deletes download
 * and upload records through DeleteNotNetDiskTaskInfo, using a cutoff time string from
 * QhDateUtils. onDestroy stops all tasks, clears the manager and stops the timer.
 */
package com.melnoto.qhnote.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.melnoto.fileutils.QhDateUtils;
import com.melnoto.runtime.util.QhTimerTaskMgr;

public class QhDownloadUploadService extends Service implements QhTimerTaskMgr.IQhTimerTaskListener {
    private QhDownloadUploadService FInstance = null;
    /**
     * Static, so it is shared across instances; it is null before the first onStart and after
     * onDestroy, so callers of getTaskManager can receive null.
     */
    private static QhTasksManager FTaskMgr = null;

    private QhTimerTaskMgr TTimerTask;

    public static QhTasksManager getTaskManager() {
        return FTaskMgr;
    }

    @Override
    public void executeTimerTask()
    {
        // Timer callbacks that arrive while no manager exists do nothing.
        if(FTaskMgr == null)
        {
            return;
        }
        String strTime = QhDateUtils.GetHistoryTime("yyyy-MM-dd HH:mm:ss",7);
        // The same cutoff string is used for both task types.
        FTaskMgr.DeleteNotNetDiskTaskInfo(QhTaskInfo.QhTaskType.Download,strTime);
        FTaskMgr.DeleteNotNetDiskTaskInfo(QhTaskInfo.QhTaskType.Upload,strTime);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FInstance = this;
        TTimerTask = new QhTimerTaskMgr(FInstance,600000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FTaskMgr.stopAllTask();
        FTaskMgr = null;
        TTimerTask.stop();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Only the first start creates the manager and starts the timer; later starts reuse them.
        if (FTaskMgr == null) {
            FTaskMgr = new QhTasksManager(QhDownloadUploadService.this);
            TTimerTask.start();
         }
     }
}
