/*
 * Stores download and upload task records in a SQLite table and rebuilds QhTaskInfo objects from
 * them. Each public method opens the database through the shared helper, runs one query, delete or
 * upsert filtered by user ID and task ID, and closes the database before it returns, so the db
 * field only holds the current call's handle. Task type and status are written as enum ordinals
 * and mapped back on read.
 */
package com.melnoto.qhnote.download.dbcontrol;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melnoto.qhnote.download.QhTaskInfo;
import com.melnoto.qhnote.download.QhTaskStatus;

import java.util.ArrayList;
import java.util.List;

public class DataKeeper {

	private SQLiteHelper dbhelper;
	private SQLiteDatabase db;
	private int doSaveTimes = 0;
	/**
	 * Builds one task for each remaining row of the cursor. The caller owns the cursor and must
	 * close it, and a result with no rows gives an empty list rather than null.
	 */
	private List<QhTaskInfo> GetTasksFromCursor(Cursor c)
	{
		List<QhTaskInfo> tasks = new ArrayList<QhTaskInfo>();
		while (c.moveToNext()) {
			String strUrl = c.getString(c.getColumnIndex("url"));
			String strSavePath = c.getString(c.getColumnIndex("fileName"));
			int taskType = c.getInt(c.getColumnIndex("taskType"));
			String taskId = c.getString(c.getColumnIndex("taskID"));
			String strUser = c.getString(c.getColumnIndex("userID"));
			String strUId = c.getString(c.getColumnIndex("uid"));
			// A stored taskType of 0 becomes Download, and any other value, such as 1, becomes
			// Upload.
			QhTaskInfo task = new QhTaskInfo(strUId, taskId, strUser,((taskType==0)?QhTaskInfo.QhTaskType.Download:QhTaskInfo.QhTaskType.Upload),strUrl, strSavePath);
			
			task.setDoneSize(c.getLong(c.getColumnIndex("downLoadSize")));
			task.setFileSize(c.getLong(c.getColumnIndex("fileSize")));
			int qts = c.getInt(c.getColumnIndex("taskResult"));
			// taskResult holds the ordinal written by saveDownLoadInfo, so 2 maps to the third
			// QhTaskStatus constant; a value outside the enum's range throws.
			task.setStatus(QhTaskStatus.values()[qts]);
			task.setCreateTime(c.getString(c.getColumnIndex("createTime")));
			tasks.add(task);
		}
		return tasks;
	}
	
	public DataKeeper(Context context)
	{
		dbhelper = new SQLiteHelper(context);
	}
	
	public QhTaskInfo getTask(String userId, String taskId)
	{
		db = dbhelper.getWritableDatabase();
		Cursor cursor = db.rawQuery("SELECT * from "+SQLiteHelper.TABLE_NAME+
									" WHERE userID = ? AND taskID = ? ", 
									new String[]{userId,taskId}
									);
		QhTaskInfo task = null;
		// The break means only the first matching row is used, and with no match the method
		// returns null.
		while (cursor.moveToNext()) {
			String strUrl = cursor.getString(cursor.getColumnIndex("url"));
			String strSavePath = cursor.getString(cursor.getColumnIndex("fileName"));
			String strUId = cursor.getString(cursor.getColumnIndex("uid"));
			int taskType = cursor.getInt(cursor.getColumnIndex("taskType"));
			task = new QhTaskInfo(strUId,taskId, userId,((taskType==0)?QhTaskInfo.QhTaskType.Download:QhTaskInfo.QhTaskType.Upload), strUrl,strSavePath);
			task.setDoneSize(cursor.getLong(cursor.getColumnIndex("downLoadSize")));
			task.setFileSize(cursor.getLong(cursor.getColumnIndex("fileSize")));
			int qts = cursor.getInt(cursor.getColumnIndex("taskResult"));
			task.setStatus(QhTaskStatus.values()[qts]);
			task.setCreateTime(cursor.getString(cursor.getColumnIndex("createTime")));
			break;
		}
		cursor.close();
		db.close();
		return task;
	}
	
	public void deleteTaskLoadInfo(String userId, String taskId)
	{
		db = dbhelper.getWritableDatabase();  
		db.delete(SQLiteHelper.TABLE_NAME, "userID = ? AND taskID = ? ", new String[]{userId,taskId});
		db.close();
	}
	public void deleteUserTaskInfo(String userId)
	{
		db = dbhelper.getWritableDatabase();  
		db.delete(SQLiteHelper.TABLE_NAME, "userID = ? ", new String[]{userId});
		db.close();
	}
	
	/**
	 * Removes the user's tasks created before timeStr, except those whose taskID matches the LIKE
	 * pattern 'netdisk_%'.
	 */
	public void deleteNotNetdiskTaskInfo(String userId, String timeStr)
	{
		db = dbhelper.getWritableDatabase();  
		// createTime is a VARCHAR column, so the less-than test compares strings character by
		// character and only orders times correctly when both share one fixed-width format.
		db.delete(SQLiteHelper.TABLE_NAME,  "userID = ? AND createTime <? AND taskID NOT LIKE 'netdisk_%' ", new String[]{userId,timeStr});
		db.close();
	}
	
	public List<QhTaskInfo> getAllTasks()
	{
		db = dbhelper.getWritableDatabase();
		Cursor c = db.rawQuery("SELECT * from "+SQLiteHelper.TABLE_NAME, null);
		List<QhTaskInfo> tasks = GetTasksFromCursor(c);
		c.close();
		db.close();
		return tasks;
	}
	public List<QhTaskInfo> getUserTasks(String userId)
	{
		db = dbhelper.getWritableDatabase();
		// String.valueOf turns a null userId into the text "null", so the query then matches rows
		// holding that literal text.
		Cursor c = db.rawQuery("SELECT * from "+SQLiteHelper.TABLE_NAME+" WHERE userID = ?",
				new String[]{String.valueOf(userId)});
		List<QhTaskInfo> tasks = GetTasksFromCursor(c);
		c.close();
		db.close();
		return tasks;
	}
	/**
	 * Upserts the task keyed on user ID and task ID. An existing row with that pair has every
	 * field overwritten; otherwise a new row is inserted.
	 */
	public void saveDownLoadInfo(QhTaskInfo task)
	{
		Cursor c  = null;
		ContentValues cv = new ContentValues();
		cv.put("userID", task.getUser());
		cv.put("uid", task.getUId());
		cv.put("taskID", task.getTaskID());
		cv.put("downLoadSize", task.getDoneSize());
		cv.put("fileName", task.getFileName());
		cv.put("fileSize", task.getFileSize());
		cv.put("url", task.getUrl());
		cv.put("taskType", task.GetTaskType().ordinal());
		cv.put("taskResult", task.getStatus().ordinal());
		cv.put("createTime", task.getCreateTime());
		try
		{
			db = dbhelper.getWritableDatabase();
			c = db.rawQuery("SELECT * from "+SQLiteHelper.TABLE_NAME+
							" WHERE userID = ? "
							+"AND taskID = ? ", 
							new String[]{task.getUser(),task.getTaskID()}
							);
			if(c.moveToNext())
			{
				db.update(SQLiteHelper.TABLE_NAME, cv, "userID = ? "
													   +"AND taskID = ? ",
													   new String[]{task.getUser(),task.getTaskID()});
			}
			else
			{
				db.insert(SQLiteHelper.TABLE_NAME, null, cv);  
			}
			c.close();
			db.close();
		}
		catch(Exception ex)
		{
			// A failed save is retried recursively, and each failure increments the counter. If
			// errors persist, the fifth attempt stops retrying and resets the count, so there are
			// at most five attempts in all.
			doSaveTimes++;
			if (doSaveTimes<5) {
				saveDownLoadInfo(task);
			}
			else
			{
				doSaveTimes = 0;
			}
			//保存数据库错误
			if (c!=null) {
				c.close();
			}
			if (db!=null) {
				db.close();
			}
		}
		// Resets the counter after a success or after the retry chain ends, so the next save
		// starts with a fresh count.
		doSaveTimes = 0;
	}
}
