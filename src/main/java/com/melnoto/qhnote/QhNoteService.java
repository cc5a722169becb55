package com.melnoto.qhnote;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.melnoto.qhnote.Api.QhApiCall;
import com.melnoto.qhnote.Bean.QhNoteMeta;
import com.melnoto.qhnote.Core.QhNoteManager;
import com.melnoto.runtime.util.QhTimerTaskMgr;

import java.util.ArrayList;
import java.util.List;

/**
 * Background service that uploads local notes newer than their server copy, on a timer and on
 * demand. Notes the server lists as deleted are never uploaded.
 */
public class QhNoteService extends Service  implements QhTimerTaskMgr.IQhTimerTaskListener {
    public static final String TAG = "QhNoteSyncService";
    //保存Service 的唯一实例
    private static QhNoteService instance = null;

    //服务器地址
    private String FServerUrl = "";

    //用户id
    public String FUId = "";

    //用户TOKEN
    public String FToken;

    //请求头
    public String FUserAgent;

    //版本
    protected String FVersion;

    //设备唯一标识
    protected String FImei;

    //云盘地址
    protected String FNetDiskUrl;

    //本地存储地址
    protected String FStoragePath;

    private int FAppType = 0;

    private boolean isStopped = false;
    /**
     * Timer period in milliseconds: 3 * 60 * 1000 = 180000, i.e. three minutes.
     */
    private  int interval = 3 * 60 * 1000;
    private Handler FHandler = null;
    QhTimerTaskMgr timerTaskMgr = null;

    int count = 0;

    /**
     * Kept in step with FListDeleted: both are cleared and refilled together. IsDeleted checks
     * only GUIDs, while IsDeletedForever needs the full metas.
     */
    List<String> FListDeletedGuid = new ArrayList<>();
    List<QhNoteMeta> FListDeleted = new ArrayList<>();

    //判断笔记是否需要上传
    private boolean IsNeedUpload(QhNoteMeta aMeta, QhNoteMeta[] aArray) {
        // A note with no server counterpart, or a null server array, defaults to being uploaded.
        boolean result = true;

        //查看是否标记为删除
        if (FListDeletedGuid.contains(aMeta.getGUID())) {
            result = false;
        } else if (aArray != null) {
            //查看服务器版本，如果服务器版本不低于客户端，则不上传
            for (QhNoteMeta localMeta : aArray) {
                if (localMeta.getGUID().equals(aMeta.getGUID())) {
                    // aMeta is the local note and each array item a server note. Only a strictly
                    // newer local version uploads: local 6 against server 5 uploads, 5 against 5
                    // is skipped.
                    if (aMeta.getVersion() <= localMeta.getVersion()) {
                        result = false;
                    }
                    // The first matching GUID decides; later entries with the same GUID are
                    // ignored.
                    break;
                }
            }
        }
        return result;
    }

    //服务启动静态方法
    public static ComponentName LaunchService(Context aContext, String aServerUrl) {
        Intent intent = new Intent(aContext, QhNoteService.class);
        intent.putExtra("url" ,aServerUrl);
        return aContext.startService(intent);
    }

    public static ComponentName LaunchService(Context aContext,String aServerUrl, String aUId, String aToken, String aVersion, String aImei, String aStoragePath) {
        Intent intent = new Intent(aContext,QhNoteService.class);
        intent.putExtra("url",aServerUrl);
        intent.putExtra("uid", aUId);
        intent.putExtra("token", aToken);
        intent.putExtra("imei", aImei);
        intent.putExtra("storagepath",aStoragePath);
        return aContext.startService(intent);
    }

    //手动请求笔记
    private void ManualSyncNoteFile(final String aUId) {
        QhNoteManager noteManager = new QhNoteManager(aUId, FToken, FUserAgent,
                FStoragePath, FServerUrl, FAppType);
        noteManager.Search("", "",
                new QhApiCall.IQhAPICallEvent<QhNoteMeta[]>() {
                    @Override
                    public void OnGetError(Exception e) {
                        Log.d(TAG,"获取服务端的NoteMeta数据失败！");

                    }

                    // The handler was created in onCreate, so the upload pass runs on the
                    // service's main thread, not on the callback's thread.
                    @Override
                    public void OnGetResult(final QhNoteMeta[] aMetaList) {
                        //运行在UI线程
                        FHandler.post(new Runnable() {
                            public void run() {
                                ManualUploadFiles(aUId, aMetaList, FAppType);
                            };
                        });
                    }
                });
    }

    //补充上传笔记
    private void ManualUploadFiles(String aUId,QhNoteMeta[] aMetaArray, int aAppType) {
        //通过笔记管理类获取本地数据的记录
        final QhNoteManager noteManager = new QhNoteManager(aUId, FToken, FUserAgent,
                FStoragePath, FServerUrl, aAppType);
        final List<QhNoteMeta> localNoteMetaList = noteManager.GetLocalNoteMetas("");
        // Reset for each pass. It counts both skipped notes and successful uploads, so it reaches
        // the list size only after every local note is settled.
        count = 0;
        //循环判断是否需要上传
        for (int i = 0; i < localNoteMetaList.size(); i++) {
            final QhNoteMeta meta = localNoteMetaList.get(i);
            if (IsNeedUpload(meta, aMetaArray)) {
                noteManager.UploadNote(meta, new QhApiCall.IQhAPICallEvent<Boolean>() {
                    @Override
                    public void OnGetError(Exception e) {
                        Log.d(TAG,getString(R.string.upload_error));
                    }

                    @Override
                    public void OnGetResult(Boolean isSuc) {
                        Log.d(TAG,getString(R.string.upload_success));
                        //计数加1
                        count++;
                        if (count == localNoteMetaList.size())
                        {
                            //如果停止服务则清空数据
                            if (isStopped) {
                                // Deletion lists are dropped only once the service is stopped and
                                // the final pass has settled every note. Until then, IsNeedUpload
                                // still filters deleted notes.
                                FListDeleted.clear();
                                FListDeletedGuid.clear();
                                System.gc();
                                Runtime.getRuntime().runFinalization();
                                System.gc();
                            }
                        }
                    }
                });
            }
            else {
                //如果不需要上传的，计数加1
                count++;
                if (count == localNoteMetaList.size()) {
                    if (isStopped) {
                        FListDeleted.clear();
                        FListDeletedGuid.clear();
                        System.gc();
                        Runtime.getRuntime().runFinalization();
                        System.gc();
                    }
                }
            }
        }
    }

    //获取服务器端已经被删除的笔记
    private void MarkDeletedNote(String aUId, final QhApiCall.IQhAPICallEvent<Boolean> aCallBack) {
        QhNoteManager manager = new QhNoteManager(aUId, FToken, FUserAgent, FStoragePath, FServerUrl, FAppType);
        manager.GetAllDeletedNotes(new QhApiCall.IQhAPICallEvent<QhNoteMeta[]>() {
            @Override
            public void OnGetError(Exception e) {
                //如果获取服务器删除信息失败，则通知上一层
                aCallBack.OnGetError(e);
            }

            @Override
            public void OnGetResult(QhNoteMeta[] aList) {
                //获取数据成功，对删除列表进行刷新
                if (aList != null) {
                    // Only a non-null result replaces the lists; a null result keeps the previous
                    // deletion data.
                    FListDeleted.clear();
                    FListDeletedGuid.clear();
                    for (QhNoteMeta meta : aList) {
                        FListDeleted.add(meta);
                        FListDeletedGuid.add(meta.getGUID());
                    }
                }
                //无论是否获取到数据，均通知上一层
                aCallBack.OnGetResult(true);
            }
        });
    }

    //自动请求笔记
    private void SyncNoteFile(final String aUId) {

        //如果停止服务，不做操作
        if (isStopped == true) {
            // Timer ticks that arrive after StopInterval do nothing.
            return;
        }

        //通过笔记管理类获取服务器数据的记录
        QhNoteManager manager = new QhNoteManager(aUId, FToken, FUserAgent, FStoragePath, FServerUrl, FAppType);
        manager.Search("", "", new QhApiCall.IQhAPICallEvent<QhNoteMeta[]>() {
            @Override
            public void OnGetError(Exception e) {
                Log.d(TAG,"获取服务端的NoteMeta数据失败！");
            }

            @Override
            public void OnGetResult(final QhNoteMeta[] aMetaList) {
                //运行在UI线程
                FHandler.post(new Runnable() {
                    public void run() {
                        UploadFiles(aUId, aMetaList, FAppType);
                    };
                });
            }
        });
    }

    //自动上传笔记
    private void UploadFiles(String auId, QhNoteMeta[] aMetaArray, int appType) {
        //如果停止服务，不做操作
        if (isStopped == true) {
            return;
        }

        //通过笔记管理类获取本地数据的记录
        final QhNoteManager noteManager = new QhNoteManager(auId, FToken, FUserAgent,
                FStoragePath, FServerUrl, appType);
        final List<QhNoteMeta> localNoteMetaList = noteManager.GetLocalNoteMetas("");

        //循环判断是否需要上传
        for (QhNoteMeta meta : localNoteMetaList) {
            //循环判断是否需要上传
            if (IsNeedUpload(meta, aMetaArray)) {
                // Rechecked for every note, so a stop during the loop prevents further uploads in
                // this pass.
                if (isStopped == false) {
                    //执行上传
                    noteManager.UploadNote(meta, new QhApiCall.IQhAPICallEvent<Boolean>() {
                        @Override
                        public void OnGetError(Exception e) {
                            Log.d(TAG,getString(R.string.upload_error));
                        }

                        @Override
                        public void OnGetResult(Boolean isSuc) {
                            Log.d(TAG,getString(R.string.upload_success));
                        }
                    });
                } else {
                    break;
                }
            }
        }
    }

    public static QhNoteService getInstance() {
        return instance;
    }

    //判断服务端笔记是否被删除
    public boolean IsDeleted(String aNoteGuid) {
        return FListDeletedGuid.contains(aNoteGuid);
    }

    //判断服务器端的笔记是否永久删除
    public boolean IsDeletedForever(final String aNoteGuid) {
        // Status 2 is treated as permanent deletion. A deleted note with any other status returns
        // false here but true from IsDeleted.
        boolean result = false;
        for (QhNoteMeta meta : FListDeleted) {
            if (meta.getGUID().equals(aNoteGuid)) {
                //判断是否为永久删除
                if (meta.getStatus() == 2) {
                    result = true;
                }
                break;
            }
        }
        return result;
    }

    //开始服务
    public void StartInterval(String auId, int appType) {
        //设置uid;
        FUId = auId;

        //设置apptype
        FAppType = appType;

        //取消服务停止状态
        isStopped = false;

        //开始定时器
        timerTaskMgr.start(false);

        //获取所有已经在服务器标记为删除的笔记
        MarkDeletedNote(FUId, new  QhApiCall.IQhAPICallEvent<Boolean>() {
            // A failed deleted-notes fetch still triggers a sync; IsNeedUpload then uses whatever
            // deletion list was loaded before.
            @Override
            public void OnGetError(Exception e) {
                //运行在UI线程
                FHandler.post(new Runnable() {
                    public void run() {
                        ManualSyncNoteFile(FUId);
                    };
                });
            }
            @Override
            public void OnGetResult(Boolean aResult) {
                //获取到云端已经删除的记录以后再上传文件
                if (aResult == true) {
                    //运行在UI线程
                    FHandler.post(new Runnable() {
                        public void run() {
                            //手动同步笔记
                            ManualSyncNoteFile(FUId);
                        };
                    });
                }
            }
        });
    }

    //自动上传
    @Override
    public void executeTimerTask() {
        // Uses the FUId current at tick time, so a later StartInterval redirects automatic syncs
        // to the new user.
        SyncNoteFile(FUId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate() executed");
        super.onCreate();
        // getInstance returns null until the system has created the service.
        instance = this;

        //创建计时器
        timerTaskMgr = new QhTimerTaskMgr(this,interval);

        //Handler
        FHandler = new Handler();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy() executed");
        super.onDestroy();
        // StopInterval stops the timer and runs one last manual sync. That sync does not check
        // isStopped, so pending uploads still go out.
        StopInterval();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand() executed");
        // A null intent leaves the previously received URL, user, token and paths unchanged.
        if (intent != null) {
            //服务地址
            FServerUrl = intent.getExtras().getString("url");
            //用户id
            FUId = intent.getExtras().getString("uid");
            //接收用户标识
            FToken = intent.getStringExtra("token");
            //版本
            FVersion = intent.getStringExtra("version");
            //设备标识
            FImei = intent.getStringExtra("imei");
            //本地存储地址
            FStoragePath = intent.getStringExtra("storagepath");
            //云盘地址
            FNetDiskUrl = intent.getStringExtra("netdiskurl");
            //创建计时器
            timerTaskMgr = new QhTimerTaskMgr(QhNoteService.this, interval);
            //请求头，OSType 1 表示 Android
            FUserAgent = String.format("{IMEI:\"%s\",Model:\"%s\",OSType:%d,AppVersion:\"%s\",Token:\"%s\"}",
                    FImei,
                    Build.MODEL,
                    Integer.valueOf(1),
                    FVersion,
                    FToken);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    //停止服务
    public void StopInterval() {
        // The timer stops and the flag is set before the final sync, so any automatic pass still
        // in flight bails out.
        timerTaskMgr.stop();
        isStopped = true;
        ManualSyncNoteFile(FUId);
    }
}
