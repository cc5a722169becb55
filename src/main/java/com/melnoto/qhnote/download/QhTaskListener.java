/*
 * Callbacks a listener receives, one for each event code the base task's handler dispatches.
 */
package com.melnoto.qhnote.download;

public interface QhTaskListener {
    void onStop(QhTaskInfo taskInfo);
    void onStart(QhTaskInfo taskInfo);
    void onError(QhTaskInfo taskInfo);
    void onSuccess(QhTaskInfo taskInfo);
    void onProgress(QhTaskInfo taskInfo);
}
