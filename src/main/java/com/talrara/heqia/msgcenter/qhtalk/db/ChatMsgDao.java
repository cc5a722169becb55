/*
 * Stores and reads chat messages in the table_msg SQLite table, one row per message, mapping each
 * ChatMsg field to a column named in DBcolumns. Every public method takes the class-wide lock,
 * borrows the shared connection through DBHelper.getInstance(context).openDatabase(), runs one
 * delete, insert, update or select, and then calls closeDatabase(), so the helper's open counter
 * ends where it started. Several reads and deletes are limited to one owner and one session. The
 * three list queries reverse a newest-first cursor, so their lists come back oldest first.
 */
package com.talrara.heqia.msgcenter.qhtalk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talrara.heqia.msgcenter.qhtalk.bean.ChatMsg;
import com.talrara.heqia.msgcenter.qhtalk.service.QhTalkService;

import java.util.ArrayList;

public class ChatMsgDao {

    /**
     * Used only to reach the DBHelper singleton; the helper keeps whichever context reached
     * getInstance first.
     */
    private Context context;

    /**
     * Static, so all ChatMsgDao instances share one monitor and calls through this class never run
     * against table_msg at the same time; it does not cover code that uses DBHelper directly.
     */
    private static final Object lockobj = new Object();

    public ChatMsgDao(Context ctx) {
        context = ctx;
    }

    /**
     * Deletes every message of the given session whose owner is the value reported by the
     * QhTalkService singleton. As in the other deletes, the returned long is the number of rows
     * removed (0 when none match), not a row id.
     */
    public long clearMsgByTo(String session) {
        synchronized (lockobj) {
            SQLiteDatabase db = DBHelper.getInstance(context).openDatabase();
            long rowId = db.delete(DBcolumns.TABLE_MSG, DBcolumns.MSG_SESSION
                            + " = ? and " + DBcolumns.MSG_OWNER + " = ?",
                    new String[]{session, QhTalkService.getInstance().getMe()});
            DBHelper.getInstance(context).closeDatabase();
            return rowId;
        }
    }

    /**
     * Same session-and-owner delete as clearMsgByTo, but the caller supplies the owner, so another
     * account's copy of a session can be cleared.
     */
    public long deleteByAccount(String account, String session) {
        synchronized (lockobj) {
            SQLiteDatabase db = DBHelper.getInstance(context).openDatabase();
            long rowId = db.delete(DBcolumns.TABLE_MSG, DBcolumns.MSG_SESSION
                            + " = ? and " + DBcolumns.MSG_OWNER + " = ?",
                    new String[]{session, account});
            DBHelper.getInstance(context).closeDatabase();
            return rowId;
        }
    }

    /**
     * Deletes by primary key alone, whatever the owner or session; at most one row can match
     * because msg_id is the primary key.
     */
    public long deleteMsgById(int msgId) {
        synchronized (lockobj) {
            SQLiteDatabase db = DBHelper.getInstance(context).openDatabase();
            long rowId = db.delete(DBcolumns.TABLE_MSG, DBcolumns.MSG_ID
                            + " = ?",
                    new String[]{String.valueOf(msgId)});
            DBHelper.getInstance(context).closeDatabase();
            return rowId;
        }
    }

    /**
     * Removes the row only if its id, session and owner all match, so an id from another
     * conversation or owner deletes nothing and returns 0.
     */
    public long deleteMsgById(String userId, String session, long msgId) {
        synchronized (lockobj) {
            SQLiteDatabase db = DBHelper.getInstance(context).openDatabase();
            long rowId = db.delete(DBcolumns.TABLE_MSG,
                    DBcolumns.MSG_SESSION + " = ? and " + DBcolumns.MSG_OWNER
                            + " = ? and " + DBcolumns.MSG_ID + " = ?",
                    new String[]{session, userId, String.valueOf(msgId)});
            DBHelper.getInstance(context).closeDatabase();
            return rowId;
        }
    }

    /**
     * A null where clause removes all rows of table_msg for every owner and session; the table and
     * the other three tables remain.
     */
    public void deleteTableData() {
        synchronized (lockobj) {
            SQLiteDatabase db = DBHelper.getInstance(context).openDatabase();
            db.delete(DBcolumns.TABLE_MSG, null, null);
            DBHelper.getInstance(context).closeDatabase();
        }
    }

    /**
     * Writes every ChatMsg field except the id, which SQLite assigns through the autoincrement
     * primary key. Returns that new id, or -1 if the insert fails; callers can later pass this id
     * to updateFileInfo, updateFileLocal or deleteMsgById.
     */
    public long insert(ChatMsg cm) {
        synchronized (lockobj) {
            SQLiteDatabase db = DBHelper.getInstance(context).openDatabase();

            ContentValues values = new ContentValues();

            values.put(DBcolumns.MSG_FROM, cm.getFromUser());
            values.put(DBcolumns.MSG_OWNER, cm.getOwner());
            values.put(DBcolumns.MSG_SESSION, cm.getSession());
            values.put(DBcolumns.MSG_TYPE, cm.getType());
            values.put(DBcolumns.MSG_MESSAGE, cm.getMessage());
            values.put(DBcolumns.MSG_ISCOMING, cm.getIsComing());
            values.put(DBcolumns.MSG_DATE, cm.getDate());
            values.put(DBcolumns.MSG_ISREADED, cm.getIsReaded());
            values.put(DBcolumns.MSG_MEDIA_FILE_NET, cm.getFileNet());
            values.put(DBcolumns.MSG_MEDIA_FILE_LOCAL, cm.getFileLocal());
            values.put(DBcolumns.MSG_MEDIA_NAME, cm.getName());
            values.put(DBcolumns.MSG_MEDIA_FILE_SIZE, cm.getFileSize());
            values.put(DBcolumns.MSG_MEDIA_FILE_EXTENSION, cm.getFileExtension());
            values.put(DBcolumns.MSG_MEDIA_FILE_TRANSFER_STATUAS, cm.getFileTransferStatus());

            values.put(DBcolumns.MSG_MEDIA_FILE_SAVED_TO_NET, cm.getFileSavedToNet());

            // The share columns take the ChatMsg app* fields, whose getter names differ from the
            // column names, so a new field has to be added here and in every query's read-back.
            values.put(DBcolumns.MSG_MEDIA_SHARE_ID, cm.getAppId());
            values.put(DBcolumns.MSG_MEDIA_SHARE_ICON, cm.getAppIcon());
            values.put(DBcolumns.MSG_MEDIA_SHARE_TITLE, cm.getAppTitle());
            values.put(DBcolumns.MSG_MEDIA_SHARE_CONTENT, cm.getAppContent());
            values.put(DBcolumns.MSG_MEDIA_SHARE_IMAGE, cm.getAppImage());
            values.put(DBcolumns.MSG_MEDIA_SHARE_ARGS, cm.getAppArgs());

            values.put(DBcolumns.MSG_BAK1, cm.getBak1());
            values.put(DBcolumns.MSG_BAK2, cm.getBak2());

            // A null nullColumnHack is acceptable here because values always holds many entries.
            long lid = db.insert(DBcolumns.TABLE_MSG, null, values);

            DBHelper.getInstance(context).closeDatabase();

            return lid;
        }
    }

    /**
     * Returns one page of a conversation. Rows are sorted newest first by msg_date, the first
     * start rows are skipped and at most pageSize are read, and each row is put at index 0 so the
     * page comes back oldest first. For example, start 0 and pageSize 20 yield the 20 newest
     * messages in ascending order, and start 20 yields the 20 before them. The sort is on msg_date
     * text, so it follows time only if dates are stored in a sortable layout.
     */
    public ArrayList<ChatMsg> queryMsg(String userId, String session, int start, int pageSize) {
        synchronized (lockobj) {
            ArrayList<ChatMsg> cmList = new ArrayList<>();
            SQLiteDatabase db = DBHelper.getInstance(context).openDatabase();
            // The table and several column names are literals here rather than DBcolumns
            // constants, so renaming a constant alone would not change this query.
            Cursor c = db.rawQuery("select * from table_msg"
                            + " where msg_session=?"
                            + " and " + DBcolumns.MSG_OWNER + "=?"
                            + " order by msg_date desc limit ?,?",
                    new String[]{session, userId, String.valueOf(start), String.valueOf(pageSize)});
            // The same column-to-setter mapping is repeated in each query method; a column added
            // to insert must also be read here and in the other queries.
            while (c.moveToNext()) {
                ChatMsg cm = new ChatMsg();

                cm.setMsgId(c.getInt(c.getColumnIndex(DBcolumns.MSG_ID)));
                cm.setFromUser(c.getString(c
                        .getColumnIndex(DBcolumns.MSG_FROM)));
                cm.setOwner(c.getString(c.getColumnIndex(DBcolumns.MSG_OWNER)));
                cm.setSession(c.getString(c
                        .getColumnIndex(DBcolumns.MSG_SESSION)));
                cm.setType(c.getString(c.getColumnIndex(DBcolumns.MSG_TYPE)));
                cm.setMessage(c.getString(c
                        .getColumnIndex(DBcolumns.MSG_MESSAGE)));

                cm.setFileNet(c.getString(c.getColumnIndex(DBcolumns.MSG_MEDIA_FILE_NET)));
                cm.setFileLocal(c.getString(c.getColumnIndex(DBcolumns.MSG_MEDIA_FILE_LOCAL)));
                cm.setName(c.getString(c.getColumnIndex(DBcolumns.MSG_MEDIA_NAME)));
                cm.setFileSize(c.getString(c.getColumnIndex(DBcolumns.MSG_MEDIA_FILE_SIZE)));
                cm.setFileExtension(c.getString(c.getColumnIndex(DBcolumns.MSG_MEDIA_FILE_EXTENSION)));
                // Transfer status, saved-to-net and iscoming are read as ints, while isreaded and
                // file size are read as strings, matching how the schema declares those columns.
                cm.setFileTransferStatus(c.getInt(c.getColumnIndex(DBcolumns.MSG_MEDIA_FILE_TRANSFER_STATUAS)));
                cm.setFileSavedToNet(c.getInt(c.getColumnIndex(DBcolumns.MSG_MEDIA_FILE_SAVED_TO_NET)));

                cm.setAppId(c.getString(c.getColumnIndex(DBcolumns.MSG_MEDIA_SHARE_ID)));
                cm.setAppIcon(c.getString(c.getColumnIndex(DBcolumns.MSG_MEDIA_SHARE_ICON)));
                cm.setAppTitle(c.getString(c.getColumnIndex(DBcolumns.MSG_MEDIA_SHARE_TITLE)));
                cm.setAppContent(c.getString(c.getColumnIndex(DBcolumns.MSG_MEDIA_SHARE_CONTENT)));
                cm.setAppImage(c.getString(c.getColumnIndex(DBcolumns.MSG_MEDIA_SHARE_IMAGE)));
                cm.setAppArgs(c.getString(c.getColumnIndex(DBcolumns.MSG_MEDIA_SHARE_ARGS)));

                cm.setIsComing(c.getInt(c.getColumnIndex(DBcolumns.MSG_ISCOMING)));
                cm.setDate(c.getString(c.getColumnIndex(DBcolumns.MSG_DATE)));
                cm.setIsReaded(c.getString(c.getColumnIndex(DBcolumns.MSG_ISREADED)));

                cm.setBak1(c.getString(c.getColumnIndex(DBcolumns.MSG_BAK1)));
                cm.setBak2(c.getString(c.getColumnIndex(DBcolumns.MSG_BAK2)));

                // Inserting at the front turns the descending cursor order into ascending order.
                cmList.add(0, cm);
            }
            // The cursor is closed before closeDatabase, so the counted release comes after the
            // last read.
            c.close();
            DBHelper.getInstance(context).closeDatabase();

            return cmList;
        }
    }

    /**
     * Fetches every message of the session and owner whose id is greater than id, with no page
     * limit, oldest first by date. For example, id 41 returns rows 42, 43 and later. Passing -1,
     * as queryTheLastMsgId returns for an empty table, selects the whole conversation because
     * autoincrement ids start at 1.
     */
    public ArrayList<ChatMsg> queryNewMsg(String userId, String session, long id) {
        synchronized (lockobj) {
            ArrayList<ChatMsg> cmList = new ArrayList<>();
            SQLiteDatabase db = DBHelper.getInstance(context).openDatabase();
            Cursor c = db.rawQuery("select * from table_msg"
                            + " where msg_session=?"
                            + " and " + DBcolumns.MSG_OWNER + "=?"
                            + " and " + DBcolumns.MSG_ID + ">?"
                            + "  order by msg_date desc",
                    new String[]{session, userId, String.valueOf(id)});
            while (c.moveToNext()) {
                ChatMsg cm = new ChatMsg();

                cm.setMsgId(c.getInt(c.getColumnIndex(DBcolumns.MSG_ID)));
                cm.setFromUser(c.getString(c.getColumnIndex(DBcolumns.MSG_FROM)));
                cm.setOwner(c.getString(c.getColumnIndex(DBcolumns.MSG_OWNER)));
                cm.setSession(c.getString(c.getColumnIndex(DBcolumns.MSG_SESSION)));
                cm.setType(c.getString(c.getColumnIndex(DBcolumns.MSG_TYPE)));
                cm.setMessage(c.getString(c.getColumnIndex(DBcolumns.MSG_MESSAGE)));

                cm.setFileNet(c.getString(c.getColumnIndex(DBcolumns.MSG_MEDIA_FILE_NET)));
                cm.setFileLocal(c.getString(c.getColumnIndex(DBcolumns.MSG_MEDIA_FILE_LOCAL)));
                cm.setName(c.getString(c.getColumnIndex(DBcolumns.MSG_MEDIA_NAME)));
                cm.setFileSize(c.getString(c.getColumnIndex(DBcolumns.MSG_MEDIA_FILE_SIZE)));
                cm.setFileExtension(c.getString(c.getColumnIndex(DBcolumns.MSG_MEDIA_FILE_EXTENSION)));
                cm.setFileTransferStatus(c.getInt(c.getColumnIndex(DBcolumns.MSG_MEDIA_FILE_TRANSFER_STATUAS)));
                cm.setFileSavedToNet(c.getInt(c.getColumnIndex(DBcolumns.MSG_MEDIA_FILE_SAVED_TO_NET)));

                cm.setAppId(c.getString(c.getColumnIndex(DBcolumns.MSG_MEDIA_SHARE_ID)));
                cm.setAppIcon(c.getString(c.getColumnIndex(DBcolumns.MSG_MEDIA_SHARE_ICON)));
                cm.setAppTitle(c.getString(c.getColumnIndex(DBcolumns.MSG_MEDIA_SHARE_TITLE)));
                cm.setAppContent(c.getString(c.getColumnIndex(DBcolumns.MSG_MEDIA_SHARE_CONTENT)));
                cm.setAppImage(c.getString(c.getColumnIndex(DBcolumns.MSG_MEDIA_SHARE_IMAGE)));
                cm.setAppArgs(c.getString(c.getColumnIndex(DBcolumns.MSG_MEDIA_SHARE_ARGS)));

                cm.setIsComing(c.getInt(c.getColumnIndex(DBcolumns.MSG_ISCOMING)));
                cm.setDate(c.getString(c.getColumnIndex(DBcolumns.MSG_DATE)));
                cm.setIsReaded(c.getString(c.getColumnIndex(DBcolumns.MSG_ISREADED)));

                cm.setBak1(c.getString(c.getColumnIndex(DBcolumns.MSG_BAK1)));
                cm.setBak2(c.getString(c.getColumnIndex(DBcolumns.MSG_BAK2)));

                // As in queryMsg, inserting at the front turns newest-first into oldest-first.
                cmList.add(0, cm);
            }
            c.close();
            DBHelper.getInstance(context).closeDatabase();
            return cmList;
        }
    }

    /**
     * Returns the row with the highest msg_id across all owners and sessions, which is the most
     * recently inserted row still present under an autoincrement key. Returns null on an empty
     * table, because the loop body never runs.
     */
    public ChatMsg queryTheLastMsg() {
        synchronized (lockobj) {
            SQLiteDatabase db = DBHelper.getInstance(context).openDatabase();
            ChatMsg cm = null;
            Cursor c = db.rawQuery(
                    "select * from table_msg order by msg_id desc limit 1",
                    new String[]{});
            // The loop runs at most once because of limit 1.
            while (c.moveToNext()) {
                cm = new ChatMsg();

                cm.setMsgId(c.getInt(c.getColumnIndex(DBcolumns.MSG_ID)));
                cm.setFromUser(c.getString(c.getColumnIndex(DBcolumns.MSG_FROM)));
                cm.setOwner(c.getString(c.getColumnIndex(DBcolumns.MSG_OWNER)));
                cm.setSession(c.getString(c.getColumnIndex(DBcolumns.MSG_SESSION)));
                cm.setType(c.getString(c.getColumnIndex(DBcolumns.MSG_TYPE)));
                cm.setMessage(c.getString(c.getColumnIndex(DBcolumns.MSG_MESSAGE)));

                cm.setFileNet(c.getString(c.getColumnIndex(DBcolumns.MSG_MEDIA_FILE_NET)));
                cm.setFileLocal(c.getString(c.getColumnIndex(DBcolumns.MSG_MEDIA_FILE_LOCAL)));
                cm.setName(c.getString(c.getColumnIndex(DBcolumns.MSG_MEDIA_NAME)));
                cm.setFileSize(c.getString(c.getColumnIndex(DBcolumns.MSG_MEDIA_FILE_SIZE)));
                cm.setFileExtension(c.getString(c.getColumnIndex(DBcolumns.MSG_MEDIA_FILE_EXTENSION)));
                cm.setFileTransferStatus(c.getInt(c.getColumnIndex(DBcolumns.MSG_MEDIA_FILE_TRANSFER_STATUAS)));
                cm.setFileSavedToNet(c.getInt(c.getColumnIndex(DBcolumns.MSG_MEDIA_FILE_SAVED_TO_NET)));

                cm.setAppId(c.getString(c.getColumnIndex(DBcolumns.MSG_MEDIA_SHARE_ID)));
                cm.setAppIcon(c.getString(c.getColumnIndex(DBcolumns.MSG_MEDIA_SHARE_ICON)));
                cm.setAppTitle(c.getString(c.getColumnIndex(DBcolumns.MSG_MEDIA_SHARE_TITLE)));
                cm.setAppContent(c.getString(c.getColumnIndex(DBcolumns.MSG_MEDIA_SHARE_CONTENT)));
                cm.setAppImage(c.getString(c.getColumnIndex(DBcolumns.MSG_MEDIA_SHARE_IMAGE)));
                cm.setAppArgs(c.getString(c.getColumnIndex(DBcolumns.MSG_MEDIA_SHARE_ARGS)));

                cm.setIsComing(c.getInt(c.getColumnIndex(DBcolumns.MSG_ISCOMING)));
                cm.setDate(c.getString(c.getColumnIndex(DBcolumns.MSG_DATE)));
                cm.setIsReaded(c.getString(c.getColumnIndex(DBcolumns.MSG_ISREADED)));

                cm.setBak1(c.getString(c.getColumnIndex(DBcolumns.MSG_BAK1)));
                cm.setBak2(c.getString(c.getColumnIndex(DBcolumns.MSG_BAK2)));
            }
            c.close();
            DBHelper.getInstance(context).closeDatabase();
            return cm;
        }
    }

    /**
     * Returns the highest msg_id in the table, or -1 when the table is empty, without building a
     * ChatMsg.
     */
    public int queryTheLastMsgId() {
        synchronized (lockobj) {
            SQLiteDatabase db = DBHelper.getInstance(context).openDatabase();
            int msgId = -1;
            Cursor c = db.rawQuery(
                    "select msg_id from table_msg order by msg_id desc limit 1",
                    new String[]{});
            while (c.moveToNext()) {
                msgId = c.getInt(c.getColumnIndex(DBcolumns.MSG_ID));
            }
            c.close();
            DBHelper.getInstance(context).closeDatabase();
            return msgId;
        }
    }

    /**
     * Collects all unread messages of one owner across every session, oldest first. Unread means
     * msg_isreaded equals 0. The column is declared text and updateReadState stores the int as a
     * string, so unread rows hold "0"; they match because SQLite applies the column's text
     * affinity to the literal. Only rows whose msg_date text is greater than a fixed timestamp
     * literal are returned. The comparison is textual, so it follows time only for dates written
     * in the same year-first, zero-padded form.
     */
    public ArrayList<ChatMsg> queryUnReadMsg(String userId) {
        synchronized (lockobj) {
            ArrayList<ChatMsg> cmList = new ArrayList<ChatMsg>();
            SQLiteDatabase db = DBHelper.getInstance(context).openDatabase();
            Cursor c = db.rawQuery("select * from table_msg"
                            + " where " + DBcolumns.MSG_OWNER + "=?"
                            + " and " + DBcolumns.MSG_ISREADED + "=0"
                            + " and " + DBcolumns.MSG_DATE + " > '2017-06-15 10:00:00'"
                            + " order by msg_date desc",
                    new String[]{userId});
            while (c.moveToNext()) {
                ChatMsg cm = new ChatMsg();

                cm.setMsgId(c.getInt(c.getColumnIndex(DBcolumns.MSG_ID)));
                cm.setFromUser(c.getString(c.getColumnIndex(DBcolumns.MSG_FROM)));
                cm.setOwner(c.getString(c.getColumnIndex(DBcolumns.MSG_OWNER)));
                cm.setSession(c.getString(c.getColumnIndex(DBcolumns.MSG_SESSION)));
                cm.setType(c.getString(c.getColumnIndex(DBcolumns.MSG_TYPE)));
                cm.setMessage(c.getString(c.getColumnIndex(DBcolumns.MSG_MESSAGE)));

                cm.setFileNet(c.getString(c.getColumnIndex(DBcolumns.MSG_MEDIA_FILE_NET)));
                cm.setFileLocal(c.getString(c.getColumnIndex(DBcolumns.MSG_MEDIA_FILE_LOCAL)));
                cm.setName(c.getString(c.getColumnIndex(DBcolumns.MSG_MEDIA_NAME)));
                cm.setFileSize(c.getString(c.getColumnIndex(DBcolumns.MSG_MEDIA_FILE_SIZE)));
                cm.setFileExtension(c.getString(c.getColumnIndex(DBcolumns.MSG_MEDIA_FILE_EXTENSION)));
                cm.setFileTransferStatus(c.getInt(c.getColumnIndex(DBcolumns.MSG_MEDIA_FILE_TRANSFER_STATUAS)));
                cm.setFileSavedToNet(c.getInt(c.getColumnIndex(DBcolumns.MSG_MEDIA_FILE_SAVED_TO_NET)));

                cm.setAppId(c.getString(c.getColumnIndex(DBcolumns.MSG_MEDIA_SHARE_ID)));
                cm.setAppIcon(c.getString(c.getColumnIndex(DBcolumns.MSG_MEDIA_SHARE_ICON)));
                cm.setAppTitle(c.getString(c.getColumnIndex(DBcolumns.MSG_MEDIA_SHARE_TITLE)));
                cm.setAppContent(c.getString(c.getColumnIndex(DBcolumns.MSG_MEDIA_SHARE_CONTENT)));
                cm.setAppImage(c.getString(c.getColumnIndex(DBcolumns.MSG_MEDIA_SHARE_IMAGE)));
                cm.setAppArgs(c.getString(c.getColumnIndex(DBcolumns.MSG_MEDIA_SHARE_ARGS)));

                cm.setIsComing(c.getInt(c.getColumnIndex(DBcolumns.MSG_ISCOMING)));
                cm.setDate(c.getString(c.getColumnIndex(DBcolumns.MSG_DATE)));
                cm.setIsReaded(c.getString(c.getColumnIndex(DBcolumns.MSG_ISREADED)));

                cm.setBak1(c.getString(c.getColumnIndex(DBcolumns.MSG_BAK1)));
                cm.setBak2(c.getString(c.getColumnIndex(DBcolumns.MSG_BAK2)));

                cmList.add(0, cm);
            }
            c.close();
            DBHelper.getInstance(context).closeDatabase();
            return cmList;
        }
    }

    /**
     * Rewrites only the local path, net path, size, transfer status, saved-to-net flag and bak2 of
     * the row whose id equals cm.getMsgId(); all other columns keep their stored values. Returns
     * the number of rows changed, 0 if no row has that id, so cm must carry an id returned by
     * insert or read back by a query.
     */
    public int updateFileInfo(ChatMsg cm) {
        synchronized (lockobj) {
            SQLiteDatabase db = DBHelper.getInstance(context).openDatabase();

            ContentValues values = new ContentValues();

            values.put(DBcolumns.MSG_MEDIA_FILE_LOCAL, cm.getFileLocal());
            values.put(DBcolumns.MSG_MEDIA_FILE_NET, cm.getFileNet());
            values.put(DBcolumns.MSG_MEDIA_FILE_SIZE, cm.getFileSize());
            values.put(DBcolumns.MSG_MEDIA_FILE_TRANSFER_STATUAS, cm.getFileTransferStatus());

            values.put(DBcolumns.MSG_MEDIA_FILE_SAVED_TO_NET, cm.getFileSavedToNet());

            values.put(DBcolumns.MSG_BAK2, cm.getBak2());

            int count = db.update(DBcolumns.TABLE_MSG, values, DBcolumns.MSG_ID + " = ?", new String[]{String.valueOf(cm.getMsgId())});

            DBHelper.getInstance(context).closeDatabase();
            return count;
        }
    }

    /**
     * Narrower form of updateFileInfo that changes only the local file path; it returns 0 when the
     * id is unknown.
     */
    public int updateFileLocal(ChatMsg cm) {
        synchronized (lockobj) {
            SQLiteDatabase db = DBHelper.getInstance(context).openDatabase();

            ContentValues values = new ContentValues();

            values.put(DBcolumns.MSG_MEDIA_FILE_LOCAL, cm.getFileLocal());

            int count = db.update(DBcolumns.TABLE_MSG, values, DBcolumns.MSG_ID + " = ?", new String[]{String.valueOf(cm.getMsgId())});

            DBHelper.getInstance(context).closeDatabase();
            return count;
        }
    }

    /**
     * Stores the int as its decimal string because msg_isreaded is a text column, which keeps it
     * comparable with the literal in queryUnReadMsg. The update count is discarded, so the caller
     * cannot tell when the id matched nothing.
     */
    public void updateReadState(long id, int isReaded) {
        synchronized (lockobj) {
            SQLiteDatabase db = DBHelper.getInstance(context).openDatabase();
            ContentValues values = new ContentValues();
            values.put(DBcolumns.MSG_ISREADED, String.valueOf(isReaded));
            db.update(DBcolumns.TABLE_MSG, values, DBcolumns.MSG_ID + "=?", new String[]{String.valueOf(id)});
            DBHelper.getInstance(context).closeDatabase();
        }
    }
}
