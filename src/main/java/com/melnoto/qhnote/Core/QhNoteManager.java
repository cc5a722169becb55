/*
 * Carries out note operations for one user against a note server, plus local file access.
 * Query-style calls build a QhNoteApi.ashx URL from a function name f, an argument a, the token t
 * and the URL-encoded uid, and pass it through ExecuteApi, which appends the app type; their
 * callbacks mostly forward results unchanged. Downloads and uploads go through the shared task
 * manager, each under a fresh GUID-plus-UUID task id with its own listener, and downloaded files
 * land in FStoragePath/FUId/<guid>.note. Local reads scan that same folder, and GetLocalNoteFile
 * also stores the parsed file in QhNoteCacheManager for this user id.
 */
package com.melnoto.qhnote.Core;

import android.text.TextUtils;
import android.util.Log;

import com.melnoto.qhnote.Api.QhApiCall;
import com.melnoto.qhnote.Api.QhApiCall.IQhAPICallEvent;
import com.melnoto.qhnote.Bean.QhNoteFile;
import com.melnoto.qhnote.Bean.QhNoteMeta;
import com.melnoto.qhnote.Interface.IQhNoteManager;
import com.melnoto.qhnote.QhNoteService;
import com.melnoto.qhnote.download.QhDownloadUploadService;
import com.melnoto.qhnote.download.QhTaskInfo;
import com.melnoto.qhnote.download.QhTaskListener;
import com.melnoto.qhnote.download.QhTasksManager;

import org.json.JSONObject;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class QhNoteManager implements IQhNoteManager {
    public static final int APPTYPE_NORMALNOTE = 0;//普通笔记文件
    public static final int APPTYPE_AUDIONOTE  = 1;//音频文件

    /**
     * Sent as the type parameter on every ExecuteApi call, and written directly into the download
     * and upload URLs.
     */
    protected int appType = APPTYPE_NORMALNOTE;//默认为普通笔记

    private String FServerUrl;//服务服务器地址
    public String FUId;
    public String FToken;
    public String FUserAgent;
    /**
     * Filled once in the constructor and passed with every ExecuteApi request; transfer tasks
     * receive only the user agent string.
     */
    public Map<String, String> FHeaders;//请求header
    /**
     * Notes for a user live in FStoragePath + "/" + FUId; downloads, local listing and metas all
     * use that folder.
     */
    private String FStoragePath;//笔记存放的根目录

    /**
     * Shared with the rest of the app, so task ids must be unique across calls; every method here
     * adds a random UUID for that reason.
     */
    QhTasksManager FTaskManager = null;//任务管理器

    /**
     * 构造函数
     *
     * @param aUId       登录用户名
     * @param aToken     token
     * @param aUserAgent 请求的User-Agent
     * @param aServerUrl 服务器地址
     */
    private QhNoteManager(String aUId, String aToken, String aUserAgent, String aServerUrl) {
        this.FHeaders = new HashMap<String, String>();
        this.FUId = aUId;
        this.FServerUrl = aServerUrl;
        this.FTaskManager = QhDownloadUploadService.getTaskManager();
        this.FToken = aToken;
        this.FUserAgent = aUserAgent;

        FHeaders.put("User-Agent", aUserAgent);
        // The locale is read once, at construction, so a later locale change does not reach
        // requests made by this object.
        FHeaders.put("Accept-Language", Locale.getDefault().toString());
    }

    public QhNoteManager(String aUId, String aToken, String aUserAgent, String aPath, String aServiceUrl,int aType) {
        // The private constructor sets up the server, token and headers; this overload then adds
        // the app type and storage root.
        this(aUId, aToken, aUserAgent, aServiceUrl);
        appType = aType;
        FStoragePath = aPath;
    }

    /**
     * The URL must already hold a query string, because the type is appended with "&". For
     * example, "…?f=RestoreNoteFile&…&uid=u" with appType 1 becomes "…&uid=u&type=1".
     */
    private <T> void ExecuteApi(String aURL, Class<?> aClass, final QhApiCall.IQhAPICallEvent callback){
        QhApiCall.ExecuteApi(aURL+"&type="+appType,aClass,this.FHeaders,callback);
    }

    @Override
    public void CancelUpdate(String taskId) {
        // Takes a task id such as the one returned by UpdateNoteFile, which has the form guid +
        // "_" + UUID.
        this.FTaskManager.deleteTask(taskId);
    }

    @Override
    public void ClearRecycle(final IQhAPICallEvent<Boolean> callback) {
        // The token is inserted as given, and only the uid passes through URLEncoder with the
        // platform default charset; the argument a is the literal text null.
        String aStrURL = String.format("%s/QhNoteApi.ashx?f=ClearRecycle&a=null&t=%s&uid=%s",
                this.FServerUrl,
                this.FToken,
                URLEncoder.encode(this.FUId)
        );
        ExecuteApi(aStrURL, Boolean.class, new IQhAPICallEvent<Boolean>() {
            @Override
            public void OnGetError(Exception exception) {
                callback.OnGetError(exception);
            }

            @Override
            public void OnGetResult(Boolean aResult) {
                callback.OnGetResult(aResult);
            }
        });
    }

    @Override
    public void Delete(String noteGuid, int delType, final IQhAPICallEvent<Boolean> callback) {
        // Guid and delType are placed into a without encoding. For example, guid abc with type 2
        // gives a={guid:"abc",type:2}.
        String aStrURL = String.format("%s/QhNoteApi.ashx?f=DeleteNoteFile&a={guid:\"%s\",type:%s}&t=%s&uid=%s",
                this.FServerUrl,
                noteGuid,
                delType,
                this.FToken,
                URLEncoder.encode(this.FUId)
        );
        ExecuteApi(aStrURL, Boolean.class, new IQhAPICallEvent<Boolean>() {
            @Override
            public void OnGetError(Exception exception) {
                callback.OnGetError(exception);
            }

            @Override
            public void OnGetResult(Boolean aResult) {
                callback.OnGetResult(aResult);
            }
        });
    }

    //TODO::获取全部删除到的笔记，（常用于回收站）

    /**
     * 获取全部删除到的笔记
     *
     * @param callback
     */
    @Override
    public void GetAllDeletedNotes(final IQhAPICallEvent<QhNoteMeta[]> callback) {
        // The type appears inside a and is appended again by ExecuteApi, so the request carries it
        // twice.
        String aStrURL = String.format("%s/QhNoteApi.ashx?f=GetAllDeletedNotes&a={type:%s}&t=%s&uid=%s",
                this.FServerUrl,appType,
                this.FToken,
                URLEncoder.encode(this.FUId)
        );
        ExecuteApi(aStrURL, QhNoteMeta.class, new IQhAPICallEvent<QhNoteMeta[]>() {
            @Override
            public void OnGetError(Exception exception) {
                callback.OnGetError(exception);
            }

            @Override
            public void OnGetResult(QhNoteMeta[] aResult) {
                // If the caller's own OnGetResult throws, the exception is logged and the callback
                // is invoked a second time with an empty array.
                try {
                    callback.OnGetResult(aResult);
                } catch (Exception ex) {
                    Log.e("GetAllDeletedNotes", ex.getMessage());
                    callback.OnGetResult(new QhNoteMeta[]{});
                }
            }
        });
    }

    /**
     * 根据GUID下载并加载文件到缓存，网络下载的方式
     *
     * @param noteGuid 笔记的guid
     * @param callback 回调 QhNoteFile 笔记文件
     */
    @Override
    public void GetByGuid(String noteGuid, final IQhAPICallEvent<QhNoteFile> callback) {
        // This call does not go through ExecuteApi, so the type parameter is written into the
        // download URL here.
        String aStrURL = String.format("%s/QhNoteDownload.ashx?guid=%s&t=%s&uid=%s&type=%s",
                this.FServerUrl,
                noteGuid,
                this.FToken,
                URLEncoder.encode(FUId),
                appType
        );


        // Repeated downloads of one GUID get distinct ids, for example "abc_" followed by a random
        // UUID, so their listeners never collide in the shared task manager.
        String taskid = noteGuid + "_" + UUID.randomUUID().toString();//每次下载都生成一个新的taskId
        String basePath;
        basePath = FStoragePath + "/" + FUId;//根目录文件夹
        //若无该文件夹则新建一个
        File filePath = new File(basePath);
        if (!filePath.exists()) {
            // mkdir creates only the last level and its result is not checked, so FStoragePath
            // itself must already exist.
            filePath.mkdir();
        }
        // Every download of a GUID targets the same file path, so a new download writes over the
        // previous copy.
        basePath = basePath + "/" + noteGuid + ".note";//笔记文件路径

        //创建任务
        FTaskManager.addDownloadTask(FUId, taskid, aStrURL, basePath, FUserAgent);
        //创建任务监听器
        FTaskManager.setSingleTaskListener(taskid, new QhTaskListener() {
            @Override
            public void onStart(QhTaskInfo taskInfo) {
                //开始下载任务
            }

            @Override
            public void onStop(QhTaskInfo taskInfo) {
                Log.e("Error", "onStop！");
                // A stopped download is reported to the caller as an error, just like a failed
                // one.
                callback.OnGetError(new Exception("下载已停止！"));
            }

            @Override
            public void onProgress(QhTaskInfo taskInfo) {
                //下载进度
            }

            @Override
            public void onSuccess(QhTaskInfo taskInfo) {
                //下载完成！
                try {
                    // The note is parsed from the task's own file name and returned to the caller,
                    // but it is not placed in the cache.
                    QhNoteFile aFile = QhNoteFile.FromFile(taskInfo.getFileName());
                    callback.OnGetResult(aFile);
                } catch (Exception e) {
                    callback.OnGetError(e);
                }
            }

            @Override
            public void onError(QhTaskInfo taskInfo) {
                //下载失败！
                Log.e("Error", "文件不存在！");
                callback.OnGetError(new Exception("下载失败！"));
            }
        });
    }

    /**
     * 根据GUID，获取缓存的文件
     *
     * @param noteGuid 笔记的guid
     */
    @Override
    public QhNoteFile GetCachedByGuid(String noteGuid) {
        // Returns null when the GUID was never cached or when the shared cache was rebuilt for
        // another user id.
        return QhNoteCacheManager.getInstance(this.FUId).GetCacheNoteFile(noteGuid);
    }

    /**
     * 根据filePath来获取本地的笔记文件
     *
     * @param filePath 笔记的filePath
     */
    @Override
    public QhNoteFile GetLocalNoteFile(String filePath) {
        QhNoteFile aFile = null;
        try {
            // Any parse exception is logged and turned into a null return. A successful load gets
            // its path recorded and is cached under its meta GUID.
            aFile = QhNoteFile.FromFile(filePath);
            if (aFile != null) {
                aFile.SetFilePath(filePath);
                QhNoteCacheManager.getInstance(this.FUId).SetCacheNoteFile(aFile);
            }
        } catch (Exception ex) {
            Log.e("LoadNoteFile", ex.getMessage());
            aFile = null;
        }
        return aFile;
    }

    //TODO::加载笔记

    /**
     * 加载笔记，category 分类
     * 在新线程中加载，回调在该线程中执行；没有笔记时回调参数为null
     *
     * @param category
     * @param callback
     */
    @Override
    public void LoadLocalNoteFiles(String category, final IQhAPICallEvent<List<QhNoteMeta>> callback) {
        // The scan runs on a new thread, and the callback is invoked on that thread, not on the
        // caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<QhNoteMeta> aLocalNotes = new ArrayList<QhNoteMeta>();
                String aBasePath = FStoragePath + "/" + FUId;
                File aFilePath = new File(aBasePath);
                if (aFilePath.exists() && aFilePath.isDirectory()) {
                    // Every entry in the folder is tried, not only .note files; an entry whose
                    // meta cannot be read is logged and skipped.
                    String[] aFileList = aFilePath.list();
                    for (int i = 0; i < aFileList.length; i++) {
                        String aFile = aBasePath + "/" + aFileList[i];
                        try {
                            QhNoteMeta aMeta = QhNoteFile.GetMeta(aFile);
                            if (aMeta != null) {
                                // A null or empty category matches every note; otherwise the
                                // category must match exactly.
                                if (TextUtils.isEmpty(category) || category.equals(aMeta.getCategory())) {
                                    aLocalNotes.add(aMeta);
                                }
                            }
                        } catch (Exception ex) {
                            Log.e("LoadNoteFile", ex.getMessage());
                        }
                    }
                }
                // When no note matches, the callback receives null instead of an empty list.
                if (aLocalNotes.size() > 0) {
                    callback.OnGetResult(aLocalNotes);
                } else {
                    callback.OnGetResult(null);
                }
            }
        }).start();
    }

    /**
     * 加载本地的笔记文件Metas
     *
     * @param category 未使用，始终返回全部
     */
    @Override
    public List<QhNoteMeta> GetLocalNoteMetas(String category) {
        // This variant is synchronous and ignores category entirely; it returns an empty list,
        // never null, when nothing is found.
        List<QhNoteMeta> aLocalNotes = new ArrayList<QhNoteMeta>();
        String aBasePath = FStoragePath + "/" + FUId;
        File aFilePath = new File(aBasePath);
        if (aFilePath.exists() && aFilePath.isDirectory()) {
            String[] aFileList = aFilePath.list();
            for (int i = 0; i < aFileList.length; i++) {
                String aFile = aBasePath + "/" + aFileList[i];
                try {
                    QhNoteMeta aMeta = QhNoteFile.GetMeta(aFile);
                    if (aMeta != null) {
                        aLocalNotes.add(aMeta);
                    }
                } catch (Exception ex) {
                    Log.e("LoadNoteFile", ex.getMessage());
                }

            }
        }
        return aLocalNotes;

    }

    /**
     * 根据guid来获取相对应的笔记文件信息
     *
     * @param noteGuid 笔记guid
     */
    @Override
    public void GetNoteFileByGuid(String noteGuid, final IQhAPICallEvent<QhNoteMeta> callback) {
        String aStrURL = String.format("%s/QhNoteApi.ashx?f=GetNoteFileByGuid&a={guid:\"%s\"}&t=%s&uid=%s",
                this.FServerUrl,
                noteGuid,
                this.FToken,
                URLEncoder.encode(this.FUId)
        );
        ExecuteApi(aStrURL, QhNoteMeta.class, new IQhAPICallEvent<QhNoteMeta>() {
            @Override
            public void OnGetError(Exception exception) {
                callback.OnGetError(exception);
            }

            @Override
            public void OnGetResult(QhNoteMeta aResult) {
                // If the caller's OnGetResult throws, the same callback then receives that
                // exception through OnGetError.
                try {
                    callback.OnGetResult(aResult);
                } catch (Exception ex) {
                    Log.e("GetNoteFileByGuid", ex.getMessage());
                    callback.OnGetError(ex);
                }
            }
        });
    }

    /**
     * 获取回收站的笔记
     *
     * @param callback
     */
    @Override
    public void GetRecycleNoteFiles(final IQhAPICallEvent<QhNoteMeta[]> callback) {
        // The recycle bin is queried with QueryNotes and status 1, without the type argument that
        // GetAllDeletedNotes puts into a.
        String aStrURL = String.format("%s/QhNoteApi.ashx?f=QueryNotes&a={status:1}&t=%s&uid=%s",
                this.FServerUrl,
                this.FToken,
                URLEncoder.encode(this.FUId)
        );
        ExecuteApi(aStrURL, QhNoteMeta.class, new IQhAPICallEvent<QhNoteMeta[]>() {
            @Override
            public void OnGetError(Exception exception) {
                callback.OnGetError(exception);
            }

            @Override
            public void OnGetResult(QhNoteMeta[] aResult) {
                callback.OnGetResult(aResult);
            }
        });
    }

    // TODO::返回当前的用户名

    /**
     * 返回当前的用户名
     *
     */
    public String GetUId() { return FUId;  }

    /**
     * 从服务器下载笔记文件
     *
     * @param guid
     * @param taskListener
     * @return 下载任务的taskId
     */
    @Override
    public String UpdateNoteFile(String guid, QhTaskListener taskListener) {

        // Builds the same URL, target path and task as GetByGuid, but the caller supplies the
        // listener and gets back the task id for CancelUpdate.
        String aStrURL = String.format("%s/QhNoteDownload.ashx?guid=%s&t=%s&uid=%s&type=%s",
                this.FServerUrl,
                guid,
                this.FToken,
                URLEncoder.encode(FUId),
                appType
        );


        String taskid = guid + "_" + UUID.randomUUID().toString();
        String basePath;
        basePath = FStoragePath + "/" + FUId;//根目录文件夹
        //若无该文件夹则新建一个
        File filePath = new File(basePath);
        if (!filePath.exists()) {
            filePath.mkdir();
        }
        basePath = basePath + "/" + guid + ".note";//笔记文件路径

        //创建任务
        FTaskManager.addDownloadTask(FUId, taskid, aStrURL, basePath, FUserAgent);
        FTaskManager.setSingleTaskListener(taskid, taskListener);

        return taskid;
    }

    /**
     * 更新笔记文件到服务器
     * 此接口做为标准接口
     *
     * @param meta
     * @param callback 回调函数参数，true：上传成功
     */
    @Override
    public void UploadNote(final QhNoteMeta meta, final IQhAPICallEvent<Boolean> callback) {
        //首先判断该guid是否存在已经删除的列表里面
        if (QhNoteService.getInstance()==null || !QhNoteService.getInstance().IsDeleted(meta.getGUID())){
            // Reached only when no QhNoteService instance exists or the service does not list this
            // GUID as deleted; a deleted GUID gets an immediate OnGetError and no upload.
            try {
                // Null or empty text fields become "", and others are URL-encoded; version, color,
                // guid and pages go into the URL as they are.
                String aTitle = (TextUtils.isEmpty(meta.getTitle())) ? "" : URLEncoder.encode(meta.getTitle());
                String aMemo = (TextUtils.isEmpty(meta.getMemo())) ? "" : URLEncoder.encode(meta.getMemo());
                String aCategory = (TextUtils.isEmpty(meta.getCategory())) ? "" : URLEncoder.encode(meta.getCategory());
                String aLocalFilePath = meta.getLocalFilePath();
                //参数需要进行URLEncode
                String aURL = String.format("%s/QhNoteUpload.ashx?name=%s&version=%s&memo=%s&color=%s&category=%s&guid=%s&pages=%s&t=%s&uid=%s&type=%s",
                        this.FServerUrl,
                        aTitle,
                        meta.getVersion(),
                        aMemo,
                        meta.getColor(),
                        aCategory,
                        meta.getGUID(),
                        meta.getPages(),
                        this.FToken,
                        URLEncoder.encode(this.FUId),
                        appType
                );


                //检查文件是否存在，存在才上传
                File file = new File(aLocalFilePath);
                // If the local file is missing, no task is created and neither callback method is
                // ever called.
                if (file.exists()) {
                    String taskid = meta.getGUID() + "_" + UUID.randomUUID().toString();
                    FTaskManager.addUploadTask(FUId, taskid, aURL, aLocalFilePath, FUserAgent);
                    //创建任务监听器
                    FTaskManager.setSingleTaskListener(taskid, new QhTaskListener() {
                        @Override
                        public void onStart(QhTaskInfo taskInfo) {
                            //开始上传任务
                        }

                        @Override
                        public void onStop(QhTaskInfo taskInfo) {
                            Log.e("UploadNote", "onStop");
                        }

                        @Override
                        public void onProgress(QhTaskInfo taskInfo) {
                            //上传进度
                            Log.e("UploadNote", String.valueOf(taskInfo.getProgress()));
                        }

                        // Success reports true only when the server's result text equals "true";
                        // any other text reports false. An error also reports false, and a stop
                        // only writes a log line.
                        @Override
                        public void onSuccess(QhTaskInfo taskInfo) {
                            //上传成功
                            callback.OnGetResult(taskInfo.getResult().equals("true") ? true : false);
                        }

                        @Override
                        public void onError(QhTaskInfo taskInfo) {
                            //上传失败
                            callback.OnGetResult(false);
                        }
                    });
                }
            } catch (Exception e) {
                callback.OnGetError(e);
            }
        }else{
            callback.OnGetError(new Exception("该文件已删除！"));
        }
    }

    /**
     * 更新笔记文件到服务器
     *
     * @param meta
     * @param callback 回调函数参数，true：上传成功
     * @param progressCallback 上传进度回调
     */
    @Override
    public void UploadNote(QhNoteMeta meta, final IQhAPICallEvent<Boolean> callback, final IQhAPICallEvent<Integer> progressCallback) {
        // Same upload as the overload above, except that it skips the deleted-GUID check and also
        // forwards each progress value.
        try {
            String aTitle = (TextUtils.isEmpty(meta.getTitle())) ? "" : URLEncoder.encode(meta.getTitle());
            String aMemo = (TextUtils.isEmpty(meta.getMemo())) ? "" : URLEncoder.encode(meta.getMemo());
            String aCategory = (TextUtils.isEmpty(meta.getCategory())) ? "" : URLEncoder.encode(meta.getCategory());
            String aLocalFilePath = meta.getLocalFilePath();
            //参数需要进行URLEncode
            String aURL = String.format("%s/QhNoteUpload.ashx?name=%s&version=%s&memo=%s&color=%s&category=%s&guid=%s&pages=%s&t=%s&uid=%s&type=%s",
                    this.FServerUrl,
                    aTitle,
                    meta.getVersion(),
                    aMemo,
                    meta.getColor(),
                    aCategory,
                    meta.getGUID(),
                    meta.getPages(),
                    this.FToken,
                    URLEncoder.encode(this.FUId),
                    appType
            );


            //检查文件是否存在，存在才上传
            File file = new File(aLocalFilePath);
            // A missing local file again ends the call silently, without invoking either callback.
            if (file.exists()) {
                String taskid = meta.getGUID() + "_" + UUID.randomUUID().toString();
                FTaskManager.addUploadTask(FUId, taskid, aURL, aLocalFilePath, FUserAgent);
                //创建任务监听器
                FTaskManager.setSingleTaskListener(taskid, new QhTaskListener() {
                    @Override
                    public void onStart(QhTaskInfo taskInfo) {
                        //开始上传任务
                    }

                    @Override
                    public void onStop(QhTaskInfo taskInfo) {
                        Log.e("UploadNote", "onStop");
                    }

                    @Override
                    public void onProgress(QhTaskInfo taskInfo) {
                        //上传进度
                        Log.e("UploadNote", String.valueOf(taskInfo.getProgress()));
                        // Receives the task's current progress on every progress event, on
                        // whatever thread the task manager uses.
                        progressCallback.OnGetResult(taskInfo.getProgress());
                    }

                    @Override
                    public void onSuccess(QhTaskInfo taskInfo) {
                        //上传成功
                        callback.OnGetResult(taskInfo.getResult().equals("true") ? true : false);
                    }

                    @Override
                    public void onError(QhTaskInfo taskInfo) {
                        //上传失败
                        callback.OnGetResult(false);
                    }
                });
            }
        } catch (Exception e) {
            callback.OnGetError(e);
        }
    }

    /**
     * 从回收站恢复笔记
     *
     * @param guid
     * @param callback 回调函数参数，服务器返回的恢复结果
     */
    @Override
    public void Restore(String guid, final IQhAPICallEvent<Boolean> callback) {
        // The guid is placed into a without escaping, the same way as in Delete and
        // GetNoteFileByGuid.
        String aStrURL = String.format("%s/QhNoteApi.ashx?f=RestoreNoteFile&a={guid:\"%s\"}&t=%s&uid=%s",
                this.FServerUrl,
                guid,
                this.FToken,
                URLEncoder.encode(this.FUId)
        );
        ExecuteApi(aStrURL, Boolean.class, new IQhAPICallEvent<Boolean>() {
            @Override
            public void OnGetError(Exception exception) {
                callback.OnGetError(exception);
            }

            @Override
            public void OnGetResult(Boolean aResult) {
                callback.OnGetResult(aResult);
            }
        });
    }

    @Override
    public void Search(String category, String key, final IQhAPICallEvent<QhNoteMeta[]> callback) {
        // category and key go in as JSON strings, URL-encoded, so any text keeps its place.
        String aStrURL = String.format("%s/QhNoteApi.ashx?f=Search&a={category:%s,key:%s}&t=%s&uid=%s",
                this.FServerUrl,
                URLEncoder.encode(JSONObject.quote(category)),
                URLEncoder.encode(JSONObject.quote(key)),
                this.FToken,
                URLEncoder.encode(this.FUId)
        );
        // QhNoteMeta.class is passed while the callback expects QhNoteMeta[], the same pairing
        // used by GetRecycleNoteFiles and GetAllDeletedNotes.
        ExecuteApi(aStrURL, QhNoteMeta.class, new IQhAPICallEvent<QhNoteMeta[]>() {
            @Override
            public void OnGetError(Exception exception) {
                callback.OnGetError(exception);
            }

            @Override
            public void OnGetResult(QhNoteMeta[] aResult) {
                callback.OnGetResult(aResult);
            }
        });
    }
}
