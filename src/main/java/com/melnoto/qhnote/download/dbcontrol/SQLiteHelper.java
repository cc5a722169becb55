/*
 * Creates and migrates the SQLite database that holds the downloadinfo table used by DataKeeper. A
 * fresh install runs onCreate with the full current schema. An existing database with a lower
 * stored version runs onUpgrade instead, which adds the columns introduced since that version, one
 * version at a time.
 */
package com.melnoto.qhnote.download.dbcontrol;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteHelper extends SQLiteOpenHelper {

	public static final String TABLE_NAME = "downloadinfo";
	private static final String mDatabasename = "qhnetdisk"; 
	/**
	 * Raising this number makes the framework call onUpgrade on databases stored with a lower
	 * version.
	 */
	private static final int mVersion = 3;                  //数据库版本  
	private static SQLiteDatabase.CursorFactory mFactory = null;
	
	public SQLiteHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) 
	{  
		super(context, name, factory, version);  
	} 
	
	public SQLiteHelper(Context context)
	{
		 super(context, mDatabasename, mFactory, mVersion);
	}
	
	@Override  
	public void onCreate(SQLiteDatabase db) 
	{  
	    //execSQL函数用于执行SQL语句  
	     db.execSQL("CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" ("+  
	            "id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , "+ 
	            "userID VARCHAR, "+ 
	            			"`uid` VARCHAR, "+ 
	            			"taskID VARCHAR, "+
	            			"url VARCHAR, "+
	            			"filePath VARCHAR, "+ 
	            			"fileName VARCHAR, "+ 
	            			"fileSize VARCHAR, "+ 
	            			"taskType VARCHAR,"+
	            			"taskResult VARCHAR,"+
	            			"downLoadSize VARCHAR," +
	            			"createTime VARCHAR"+ 
	            " )"); 
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}
 
	@Override  
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		// Applies every step after oldVersion up to newVersion, in order. For example, upgrading
		// from 1 to 3 runs case 2, which adds uid, then case 3, which adds createTime.
		for(int version = oldVersion + 1; version <= newVersion; version++){
			switch(version) {
			case 2:
				db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD `uid` VARCHAR;"); 
				break;
			case 3:
				db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD createTime VARCHAR;");
				break;
			default:
				break;
			}
		}
	}
}
