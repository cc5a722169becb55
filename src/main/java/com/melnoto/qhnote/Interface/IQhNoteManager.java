/*
 * Contract for note storage. It fetches notes by id from cache, local files or asynchronously
 * through QhApiCall callbacks, and lists local metadata. It also covers uploads, deletion,
 * recycle-bin listing, clearing and restoring, keyword search, and update tasks keyed by guid that
 * CancelUpdate can stop.
 */
package com.melnoto.qhnote.Interface;

import com.melnoto.qhnote.Api.QhApiCall;
import com.melnoto.qhnote.Bean.QhNoteFile;
import com.melnoto.qhnote.Bean.QhNoteMeta;
import com.melnoto.qhnote.download.QhTaskListener;

import java.util.List;

public interface IQhNoteManager {

    void GetNoteFileByGuid(String moduleName, QhApiCall.IQhAPICallEvent<QhNoteMeta> callback);

    /**
     * These two lookups return a QhNoteFile directly instead of through a callback, one from the
     * cache and one from local files.
     */
    QhNoteFile GetCachedByGuid(String moduleId);

    QhNoteFile GetLocalNoteFile(String moduleId);

    void GetByGuid(String moduleId, QhApiCall.IQhAPICallEvent<QhNoteFile> callback);

    List<QhNoteMeta> GetLocalNoteMetas(String folderName);

    void UploadNote(QhNoteMeta noteMeta, QhApiCall.IQhAPICallEvent<Boolean> callback);

    /**
     * This overload adds a second callback that receives Integer progress values alongside the
     * Boolean result.
     */
    void UploadNote(QhNoteMeta noteMeta, QhApiCall.IQhAPICallEvent<Boolean> callback, QhApiCall.IQhAPICallEvent<Integer> progress);

    void Delete(String moduleId, int deleteType, QhApiCall.IQhAPICallEvent<Boolean> callback);

    void GetRecycleNoteFiles(QhApiCall.IQhAPICallEvent<QhNoteMeta[]> callback);

    void ClearRecycle(QhApiCall.IQhAPICallEvent<Boolean> callback);

    void Restore(String moduleId, QhApiCall.IQhAPICallEvent<Boolean> callback);

    void GetAllDeletedNotes(QhApiCall.IQhAPICallEvent<QhNoteMeta[]> callback);

    void LoadLocalNoteFiles(String noteFolder, QhApiCall.IQhAPICallEvent<List<QhNoteMeta>> callback);

    void Search(String keyWord, String queryType, QhApiCall.IQhAPICallEvent<QhNoteMeta[]> callback);

    String UpdateNoteFile(String guid,QhTaskListener listener);

    void CancelUpdate(String guid);
}
