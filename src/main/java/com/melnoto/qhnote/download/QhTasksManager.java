/*
 * Keeps the in-memory list of download and upload tasks for the current user, runs them all on one
 * shared pool of five worker threads, and mirrors deletions into the task store. The constructor
 * reads the saved user ID and rebuilds the list from stored task records through recoverData.
 * changeUser saves a new ID and rebuilds the list the same way. The add methods create a task, put
 * it in the list and start it. The start, stop, listener and delete methods find tasks by exact
 * ID, or by ID prefix plus type, with a linear scan over the shared FTaskList.
 */
package com.melnoto.qhnote.download;

import android.content.Context;
import android.content.SharedPreferences;

import com.melnoto.qhnote.download.QhTaskInfo.QhTaskType;
import com.melnoto.qhnote.download.dbcontrol.DataKeeper;
import com.melnoto.qhnote.download.dbcontrol.FileHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class QhTasksManager  {
	private Context mycontext;
	private SharedPreferences sharedPreferences;
	/**
	 * Core and maximum size are both MAX_DOWNLOADING_TASK, so at most five tasks transfer at once
	 * and the rest wait in the bounded queue of 2000.
	 */
	private ThreadPoolExecutor pool;
	private final int MAX_DOWNLOADING_TASK=5;
	/**
	 * Holds every task the manager knows, in insertion order: recovered tasks first, then added
	 * ones in call order.
	 */
	private List<QhBaseTask> FTaskList=new ArrayList<QhBaseTask>();
	
	/**
	 * init replaces this with the value stored under "UserID", and this same string is the
	 * fallback when nothing is stored.
	 */
	private  String userID="luffy";

	/**
	 * Returns the first task whose ID equals taskID, or null when none matches; a null taskID
	 * never matches, so it also yields null.
	 */
	private  QhBaseTask getDownloader(String taskID){
		QhBaseTask downloader=null;
		for(int i=0;i<FTaskList.size();i++){
			downloader=FTaskList.get(i);
			if ((taskID!=null)&&(taskID.equals(downloader.GetTaskInfo().getTaskID()))){
				return downloader;
			}
		}
		return null;
	}

	/**
	 * Must run before recoverData, since the recovered tasks are built with pool; the 30-second
	 * keep-alive retires no threads here because none exceeds the core size.
	 */
	private void init(Context context) {
		pool=new ThreadPoolExecutor(MAX_DOWNLOADING_TASK, MAX_DOWNLOADING_TASK, 30, TimeUnit.SECONDS,
				new ArrayBlockingQueue<Runnable>(2000));
		// Reads the user from the private "UserInfo" preferences, so the user chosen by changeUser
		// survives a restart.
		sharedPreferences=mycontext.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		userID=sharedPreferences.getString("UserID", "luffy");
		recoverData(this.mycontext,userID);
		
	}

	private void recoverData(Context context,String userID) { 
		// Stops whatever tasks the current list holds before dropping it; on the first call from
		// the constructor the list is still empty, so nothing is stopped.
		stopAllTask();
		// A fresh list, so tasks of the previous user are no longer reachable from the manager.
		FTaskList=new ArrayList<QhBaseTask>();
		DataKeeper keeper = new DataKeeper(context);
		List<QhTaskInfo> list=null;
		//加载全部任务
		if(userID==null){
			// A null userID loads every stored task regardless of user; changeUser(null) takes
			// this path.
			list= keeper.getAllTasks();
		}//加载指定用户的任务
		else{
			list= keeper.getUserTasks(userID);
		}
		//修改任务的状态
		if (list.size()>0){
			int size=list.size();
			for (int i = 0; i < size; i++) {
				// Nothing is running after recovery, so a record becomes Done when its done size
				// equals its file size and Idle otherwise; for example 512 of 1024 bytes gives
				// Idle, and 0 of 0 gives Done.
				QhTaskInfo taskinfo=list.get(i);
				//根据数据库的数据来判断任务的真实状态
				if(taskinfo.getDoneSize()==taskinfo.getFileSize()){
					taskinfo.setStatus(QhTaskStatus.Done);
				}
				else{
					taskinfo.setStatus(QhTaskStatus.Idle);
				}
				QhBaseTask downloader;
				// Only Download and Upload records become tasks; a task added by
				// addSendNetDiskFileTask also carries the Upload type, so if its record is
				// reloaded it comes back as a QhUploadTask.
				if (taskinfo.GetTaskType()== QhTaskType.Download) {
					downloader=new QhDownloadTask(context,taskinfo,pool);
					FTaskList.add(downloader);
				}
				else if (taskinfo.GetTaskType()== QhTaskType.Upload) {
					downloader=new QhUploadTask(context,taskinfo,pool);
					FTaskList.add(downloader);
				}
			}
		}
		
	}


	public QhTasksManager(Context context) { 
		// mycontext must be set before init, which reads preferences through it rather than
		// through its argument.
		this.mycontext=context;
		this.init(context);

	}


	/**
	 * Removes only tasks that match both the ID prefix and the type and are Running at that
	 * moment; each is destroyed, dropped from the list and erased from the store under the current
	 * user.
	 */
	public void DeleteAllRunningTasks(String taskCondition,QhTaskType taskType) { 

		int size=FTaskList.size();
		// Walking from the end keeps the unvisited indices valid after a removal: with three
		// tasks, removing index 2 leaves indices 1 and 0 unchanged.
		for (int i = size-1; i >=0; i--) {
			QhBaseTask task = FTaskList.get(i);
			if (task.GetTaskInfo().getTaskID().startsWith(taskCondition)&&task.GetTaskInfo().GetTaskType()==taskType) {
				if (task.GetTaskInfo().getStatus()==QhTaskStatus.Running) {
					task.destroy();
					FTaskList.remove(task);
					new DataKeeper(this.mycontext).deleteTaskLoadInfo(this.userID, task.GetTaskInfo().getTaskID());
				}
			}
		}

	}
	/**
	 * Works like DeleteAllRunningTasks but ignores status, so idle and finished tasks go too; an
	 * empty prefix matches every ID of that type.
	 */
	public void DeleteAllTasks(String taskCondition,QhTaskType taskType) { 

		int size=FTaskList.size();
		for (int i = size-1; i >=0; i--) {
			QhBaseTask task = FTaskList.get(i);
			if (task.GetTaskInfo().getTaskID().startsWith(taskCondition)&&task.GetTaskInfo().GetTaskType()==taskType) {
					task.destroy();
					FTaskList.remove(task);
					new DataKeeper(this.mycontext).deleteTaskLoadInfo(this.userID, task.GetTaskInfo().getTaskID());
			}
		}

	}
	/**
	 * Removes tasks of the given type whose ID does not begin with "netdisk_" and whose create
	 * time sorts before compareTime; String.compareTo compares characters, so this follows time
	 * order only when both strings use a format whose character order matches time order.
	 */
	public void DeleteNotNetDiskTaskInfo(QhTaskType taskType,String compareTime) { 

		int size=FTaskList.size();
		for (int i = size-1; i >=0; i--) {
			QhBaseTask task = FTaskList.get(i);
			if (!task.GetTaskInfo().getTaskID().startsWith("netdisk_")) {
				if (task.GetTaskInfo().GetTaskType()==taskType&&task.GetTaskInfo().getCreateTime().compareTo(compareTime)<0) {
					task.destroy();
					FTaskList.remove(task);
					// Only the records of the matched tasks of this type are deleted from the store.
					new DataKeeper(this.mycontext).deleteTaskLoadInfo(this.userID, task.GetTaskInfo().getTaskID());
				}
			}
		}
	}

	/**
	 * Starts the download before adding it to the list, unlike the upload methods; the return
	 * value is always 1.
	 */
	public int addDownloadTask(String taskID,String url,String fileName,String savePath,String userAgent)
	{ 
		QhTaskInfo taskInfo=new QhTaskInfo(taskID, url, userID, QhTaskType.Download,fileName,savePath);
		// The User-Agent header travels in the task info, and the upload threads in this package
		// copy it onto their connection.
		taskInfo.putHeader("User-Agent", userAgent);
		QhDownloadTask downloader=new QhDownloadTask(mycontext,taskInfo,pool);
		downloader.start();
		FTaskList.add(downloader);
		return 1;
	}
	/**
	 * Builds a QhUploadNetDiskFileTask but stores the Upload type, so getAllTask(Upload) and the
	 * Upload filters include it.
	 */
	public int addSendNetDiskFileTask(String taskID,String url,String fileNames,String savePath,String userAgent)
	{ 
		QhTaskInfo taskInfo=new QhTaskInfo(taskID, url, userID, QhTaskType.Upload,fileNames,savePath);
		taskInfo.putHeader("User-Agent", userAgent);
		QhUploadNetDiskFileTask uploadNetDiskFileTask=new QhUploadNetDiskFileTask(mycontext,taskInfo,pool);
		FTaskList.add(uploadNetDiskFileTask);
		uploadNetDiskFileTask.start();
		return 1;
	}




	/**
	 * The uid argument fills the slot that addDownloadTask uses for the save path.
	 */
	public int addUploadTask(String taskID,String url,String fileName,String uid,String userAgent) { 
		QhTaskInfo taskInfo=new QhTaskInfo(taskID, url, userID, QhTaskType.Upload,fileName,uid);
		taskInfo.putHeader("User-Agent", userAgent);
		QhUploadTask uploader=new QhUploadTask(mycontext,taskInfo,pool);
		FTaskList.add(uploader);
		uploader.start();
		return 1;
	}
	/**
	 * Sets the listener before start, so the start event fired at the top of start already reaches
	 * it.
	 */
	public int addUploadTask(String taskID,String url,String fileName,String uid,String userAgent,QhTaskListener listener) { 
		QhTaskInfo taskInfo=new QhTaskInfo(taskID, url, userID, QhTaskType.Upload,fileName,uid);
		taskInfo.putHeader("User-Agent", userAgent);
		QhUploadTask uploader=new QhUploadTask(mycontext,taskInfo,pool);
		uploader.setTaskListener(listener);
		FTaskList.add(uploader);
		uploader.start();
		return 1;
	}

	/**
	 * 改变用户，而且要把所有Task清空
	 * 加载新用户的数据。
	 */
	public void changeUser(String	userID) { 
		// The new ID is set first so recoverData loads that user's records, and commit writes the
		// preference synchronously before the reload.
		this.userID=userID;
		SharedPreferences.Editor editor=sharedPreferences.edit();
		editor.putString("UserID", userID);
		editor.commit();
		FileHelper.setUserID(userID);
		recoverData(mycontext,this.userID);


	}

	/**
	 * Erases older non-netdisk records from the store for the current user only; the in-memory
	 * list is untouched and the result is always true.
	 */
	public boolean clearOldData(Context context,String createTime) {

		DataKeeper dataKeeper = new DataKeeper(context);
		dataKeeper.deleteNotNetdiskTaskInfo(this.userID, createTime);
		return true;
	}

	/**
	 * True only when a task has both the given type and exactly this ID.
	 */
	public boolean contains(String taskID,QhTaskType taskType) {

		for(QhBaseTask downloader:FTaskList){
			if(downloader.GetTaskInfo().GetTaskType()==taskType){
				if(downloader.GetTaskInfo().getTaskID().equals(taskID)){							
					return true;
				}
			}
		}
		return false;

	}


	/**
	 * Only stops the tasks whose ID starts with taskCondition; they stay in the list, and their
	 * records stay in the store.
	 */
	public void deleteAllTask(String taskCondition) { 

		int size=FTaskList.size();
		for (int i = 0; i < size; i++) {
			QhBaseTask task = FTaskList.get(i);
			if (task.GetTaskInfo().getTaskID().startsWith(taskCondition)) {
				task.stop();
			}

		}

	}
	/**
	 * Stops at the first task with this ID; destroy runs before removal, so the task's worker is
	 * told to cancel.
	 */
	public void deleteTask(String taskID) { 

		int size=FTaskList.size();
		for (int i = size-1; i >=0; i--) {
			QhBaseTask task = FTaskList.get(i);
			if (task.GetTaskInfo().getTaskID().equals(taskID)) {
				task.destroy();
				FTaskList.remove(task);
				new DataKeeper(this.mycontext).deleteTaskLoadInfo(this.userID, task.GetTaskInfo().getTaskID());
				break;
			}

		}

	}

	/**
	 * Returns a new list whose entries are the info objects the tasks return; for upload tasks
	 * these are the objects the running thread keeps updating.
	 */
	public List<QhTaskInfo> getAllTask(QhTaskType taskType) { 
		List<QhTaskInfo> list=new ArrayList<QhTaskInfo>();
		int size=FTaskList.size();
		for (int i = 0; i < size; i++) {
			QhBaseTask downloader = FTaskList.get(i);
			if (downloader.GetTaskInfo().GetTaskType()==taskType) {
				list.add(downloader.GetTaskInfo());
			}
		}
		return list;

	}

	/**
	 * Returns null when no task has this ID, including when taskID is null.
	 */
	public QhTaskInfo getTaskInfo(String taskID)
	{ 
		QhBaseTask downloader=getDownloader(taskID);
		if(downloader==null){
			return null;
		}
		else{
			return downloader.GetTaskInfo();
		}
	}
	public String getUserID() { 

		return this.userID;

	}

	/**
	 * Replaces the listener on every task listed now; tasks added later do not get it.
	 */
	public void setAllTaskListener(QhTaskListener listener) { 
		int size=FTaskList.size();
		for (int i = 0; i < size; i++) {
			QhBaseTask task = FTaskList.get(i);
			task.setTaskListener(listener);
		}
	}


	/**
	 * Only the first task with this ID gets the listener.
	 */
	public void setSingleTaskListener(String taskID,QhTaskListener listener) { 
		int size=FTaskList.size();
		for (int i = 0; i < size; i++) {
			QhBaseTask task = FTaskList.get(i);
			if (task.GetTaskInfo().getTaskID().equals(taskID)) {
				task.setTaskListener(listener);
				break;
			}
		}
	}

	/**
	 * Starts every listed task, including those recovered as Done; beyond five at once, the pool
	 * queues the surplus.
	 */
	public void startAllTask() { 
		int size=FTaskList.size();
		for (int i = 0; i < size; i++) {
			QhBaseTask task = FTaskList.get(i);
			task.start();
		}
	}

	public void startTask(String taskID) { 
		int size=FTaskList.size();
		for (int i = 0; i < size; i++) {
			QhBaseTask task = FTaskList.get(i);
			if(task.GetTaskInfo().getTaskID().equals(taskID)){
					task.start();
					break;
			}
		}

	}

	/**
	 * Stops every task in the list, whatever its status.
	 */
	public void stopAllTask() { 

		int size=FTaskList.size();
		for (int i = 0; i < size; i++) {
			QhBaseTask task = FTaskList.get(i);
			task.stop();
		}

	}
	/**
	 * Only tasks that match the prefix and the type and are currently Running are stopped.
	 */
	public void stopAllTask(String taskCondition,QhTaskType taskType) { 


		int size=FTaskList.size();
		for (int i = 0; i < size; i++) {
			QhBaseTask task = FTaskList.get(i);
			if (task.GetTaskInfo().getTaskID().startsWith(taskCondition)&&task.GetTaskInfo().GetTaskType()==taskType) {
				if (task.GetTaskInfo().getStatus()==QhTaskStatus.Running) {
					task.stop();
				}
			}
		}

	}

	/**
	 * Only the first task with this ID is stopped.
	 */
	public void stopTask(String taskID) { 
		int size=FTaskList.size();
		for (int i = 0; i < size; i++) {
			QhBaseTask task = FTaskList.get(i);
			if(task.GetTaskInfo().getTaskID().equals(taskID)){
				task.stop();
				break;

			}
		}

	}

}
