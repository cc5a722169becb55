/*
 * Owns the SQLite database file behind the message-center tables and hands one shared connection
 * to the DAOs. getInstance lazily builds a single helper for the process. openDatabase and
 * closeDatabase keep a reference count, so the connection opens on the first borrow and closes
 * only when the last borrower releases it. onCreate builds the four tables when the file is first
 * created, and onUpgrade steps through each version number without changing the schema.
 */
package com.talrara.heqia.msgcenter.qhtalk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

public class DBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "qhtalk";

	private static final int DB_VERSION = 1;

	/**
	 * Counts outstanding openDatabase calls, and each call must be matched by exactly one
	 * closeDatabase. For example, two borrowers raise it to 2; the first release drops it to 1 and
	 * keeps the connection, and the second drops it to 0 and closes it.
	 */
	private AtomicInteger mOpenCounter = new AtomicInteger();

	private static DBHelper mInstance;

	private SQLiteDatabase mDatabase;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	public DBHelper(Context context, int version) {
		super(context, DB_NAME, null, version);
	}

	/**
	 * The context from the first call is kept; contexts passed in later calls are ignored.
	 */
	public static synchronized DBHelper getInstance(Context ctx) {
		if (mInstance == null)
			mInstance = new DBHelper(ctx);
		return mInstance;
	}

	/**
	 * Synchronized with openDatabase, so the counter and mDatabase always change together.
	 */
	public synchronized void closeDatabase() {
		if (mOpenCounter.decrementAndGet() == 0) {
			mDatabase.close();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// These column names must stay identical to the strings in DBcolumns that the DAOs use.
		db.execSQL("Create table IF NOT EXISTS " + "table_msg"
				+ "(msg_id integer primary key autoincrement,"
				+ "msg_session text,"
				+ "msg_from text," + "msg_owner text," + "msg_type text,"

				+ "msg_iscoming integer," + "msg_date text,"
				+ "msg_isreaded text," + "msg_message text,"

				+ "msg_media_file_net text," + "msg_media_file_local text," + "msg_media_name text,"
				+ "msg_media_file_size text," + "msg_media_file_extension text," + "msg_media_file_transfer_status integer,"
				+ "msg_media_file_saved_to_net integer,"

				+ "msg_media_share_id text," + "msg_media_share_icon text,"
				+ "msg_media_share_title text," + "msg_media_share_content text,"
				+ "msg_media_share_image text," + "msg_media_share_args text,"

				+ "msg_bak1 text," + "msg_bak2 text" + ");");

		db.execSQL("Create table IF NOT EXISTS " + "table_session"
				+ "(session_id integer primary key AUTOINCREMENT,"
				+ "session_from text," + "session_type text,"
				+ "session_time text," + "session_to text,"
				+ "session_content text," + "session_isdispose text" + ");");

		db.execSQL("Create table IF NOT EXISTS " + "table_push"
				+ "(push_id integer primary key autoincrement,"
				+ "push_owner text,"
				+ "push_time text," + "push_protocol text," + "push_group text,"
				+ "push_title text," + "push_content text,"
				+ "push_status integer," + "push_link text" + ");");

		db.execSQL("Create table IF NOT EXISTS " + "table_sys_notice"
				+ "(sys_notice_id integer primary key AUTOINCREMENT,"
				+ "sys_notice_type text," + "sys_notice_from text,"
				+ "sys_notice_from_head text," + "sys_notice_content text,"
				+ "sys_notice_isdispose text" + ");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Visits each version between old and new in turn so that per-version cases can be added;
        // with none present, an upgrade leaves the schema unchanged.
        for (int i = oldVersion + 1; i <= newVersion; i++) {
            switch (i) {

                default:
                    break;
            }
        }
	}

	public synchronized SQLiteDatabase openDatabase() {
		if (mOpenCounter.incrementAndGet() == 1)
			mDatabase = getWritableDatabase();
		return mDatabase;
	}
}
