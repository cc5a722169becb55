/*
 * Base class for background transfer tasks that report events to a listener. Subclasses call the
 * Fire* methods from worker threads. Each method updates the status on the shared QhTaskInfo,
 * saves the record through DataKeeper, and posts a message code to FHandler. handleMessage then
 * calls the matching QhTaskListener callback. A success message also sends a broadcast carrying
 * the task id, even when no listener has been set through setTaskListener.
 */
package com.melnoto.qhnote.download;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.melnoto.qhnote.download.dbcontrol.DataKeeper;

import java.util.concurrent.ThreadPoolExecutor;

public abstract  class QhBaseTask {
    /**
     * Action of the broadcast sent for each success message; receivers read the task id from the
     * "taskId" extra.
     */
    public static String BroadcastAction_UploadSuccess="BroadcastAction_UploadSuccess";

    protected Context FContext=null;
    protected QhTaskListener FListener=null;
    protected QhTaskInfo FTaskInfo=null;
    protected ThreadPoolExecutor FThreadPool=null;

    /**
     * Message codes posted to FHandler; handleMessage maps each one to a single listener callback.
     */
    private int TASK_START=0;
    private int TASK_STOP=1;
    private int TASK_PROGESS=2;
    private int TASK_ERROR=3;
    private int TASK_SUCCESS=4;

    /**
     * Built with the no-argument Handler constructor, so messages are handled on the Looper of the
     * thread that constructs the task, not on the worker thread that fires them.
     */
    protected Handler FHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Without a listener, only the success code has any effect: the broadcast still goes
            // out if a context exists, and every other code is dropped.
            if (FListener==null) {
                if (msg.what==TASK_SUCCESS && FContext!=null) {
                    Intent broadcastSuccessIntent=new Intent(BroadcastAction_UploadSuccess);
                    broadcastSuccessIntent.putExtra("taskId",FTaskInfo.getTaskID());
                    FContext.sendBroadcast(broadcastSuccessIntent);
                }
                return;
            }
            if (msg.what==TASK_START) {
                FListener.onStart(FTaskInfo);
            }
            else if (msg.what==TASK_STOP) {
                FListener.onStop(FTaskInfo);
            }
            else if (msg.what==TASK_PROGESS) {
                FListener.onProgress(FTaskInfo);
            }
            else if (msg.what==TASK_ERROR) {
                FListener.onError(FTaskInfo);
            }
            else if (msg.what==TASK_SUCCESS) {
                // The broadcast is sent before onSuccess, so receivers may see it before the
                // listener runs.
                if (FContext!=null) {
                    Intent broadcastSuccessIntent=new Intent(BroadcastAction_UploadSuccess);
                    broadcastSuccessIntent.putExtra("taskId",FTaskInfo.getTaskID());
                    FContext.sendBroadcast(broadcastSuccessIntent);
                }
                FListener.onSuccess(FTaskInfo);
            }
        }
    };
    private DataKeeper FDataKeeper=null;



    public QhBaseTask(Context context,QhTaskInfo taskInfo,ThreadPoolExecutor threadPool) {
        FContext=context;
        FTaskInfo=taskInfo;
        FThreadPool=threadPool;
        FDataKeeper=new DataKeeper(context);
    }



    /**
     * The handler passes the same FTaskInfo object rather than a copy, so a listener sees the
     * task's state at the time the message is handled.
     */
    protected void FireErrorEvent() {
        FTaskInfo.setStatus(QhTaskStatus.Error);
        FHandler.sendEmptyMessage(TASK_ERROR);
        FDataKeeper.saveDownLoadInfo(FTaskInfo);
    }

    protected void FireProgressEvent() {
        FTaskInfo.setStatus(QhTaskStatus.Running);
        FHandler.sendEmptyMessage(TASK_PROGESS);
        FDataKeeper.saveDownLoadInfo(FTaskInfo);
    }

    /**
     * Start saves the record but leaves the status as it was.
     */
    protected void FireStartEvent() {
        FDataKeeper.saveDownLoadInfo(FTaskInfo);
        FHandler.sendEmptyMessage(TASK_START);
    }

    /**
     * The record is written both before and after the status changes, so the stored status ends as
     * Stopped.
     */
    protected void FireStopEvent() {
        FDataKeeper.saveDownLoadInfo(FTaskInfo);
        FTaskInfo.setStatus(QhTaskStatus.Stopped);
        FHandler.sendEmptyMessage(TASK_STOP);
        FDataKeeper.saveDownLoadInfo(FTaskInfo);
    }

    protected void FireSuccessEvent() {
        FTaskInfo.setStatus(QhTaskStatus.Done);
        FHandler.sendEmptyMessage(TASK_SUCCESS);
        FDataKeeper.saveDownLoadInfo(FTaskInfo);
    }

    protected void FireSuccessEvent(String result) {
        // The result is stored before the plain success path runs, so both the listener and the
        // saved record carry it.
        FTaskInfo.setResult(result);
        this.FireSuccessEvent();
    }

    public abstract void destroy();

    public QhTaskInfo GetTaskInfo() {
        return FTaskInfo;
    }

    public void setTaskListener(QhTaskListener listener) {
        FListener=listener;
    }

    public abstract void start();

    public abstract void stop();
}
