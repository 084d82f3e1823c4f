/*
 * Reads and writes rows of the message table through the shared helper, mapping cursor columns
 * onto Message fields by column name. Reads return fresh lists filled only from the columns each
 * query selects, while writes take raw SQL where fragments or ids concatenated into the statement.
 * Failures are handled differently per method: some log, some swallow silently, and some let the
 * exception through to the caller.
 */
package com.cybevik.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cybevik.model.Message;

import java.util.ArrayList;
import java.util.List;

public class MessageDao extends DatabaseManager {
	private static final String TAG = MessageDao.class.getSimpleName();
	/**
	 * IF NOT EXISTS lets these run again on an existing database, and the composite index covers
	 * lookups that filter on dialogId and status and order by time.
	 */
	public static final String[] createStatements = {
			"CREATE TABLE IF NOT EXISTS message ( "
					+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "svrId INTEGER, " + "type INTEGER, " + "format INTEGER, "
					+ "status INTEGER, " + "time INTEGER, "
					+ "createTime INTEGER, " + "dialogId INTEGER, "
					+ "content TEXT, " + "imgPath TEXT, "
					+ "reserved TEXT, " + "lvbuffer BLOB )",
			"CREATE INDEX IF NOT EXISTS  messageIdIndex ON message ( id )",
			"CREATE INDEX IF NOT EXISTS  messageStatusIndex ON message ( status )",
			"CREATE INDEX IF NOT EXISTS  messageDialogStatusTimeIndex ON message "
					+ "(dialogId ,status, time)" };

	/**
	 * Static, unlike the other readers; rows come back oldest first, and the cursor is closed even
	 * if mapping throws.
	 */
	public static List<Message> findByDialog(int dialogId) {
		List<Message> list = new ArrayList<Message>();
		SQLiteDatabase db = currentHelper().getReadableDatabase();
		String[] columns = { "id", "svrId", "status", "type", "format",
				"content", "createTime", "time", "dialogId" };
		Cursor c = null;
		try {
			String selection = "dialogId=" + dialogId;
			c = db.query("message", columns, selection, null, null, null,
					"time ASC", null);
			while (c.moveToNext()) {
				Message m = new Message();
				m.id = c.getInt(c.getColumnIndex("id"));
				m.svrId = c.getInt(c.getColumnIndex("svrId"));
				m.status = c.getInt(c.getColumnIndex("status"));
				m.type = c.getInt(c.getColumnIndex("type"));
				m.format = c.getInt(c.getColumnIndex("format"));
				m.content = c.getString(c.getColumnIndex("content"));
				m.time = c.getInt(c.getColumnIndex("time"));
				m.dialogId = c.getInt(c.getColumnIndex("dialogId"));
				list.add(m);
			}
		} finally {
			if (c != null)
				c.close();
		}

		return list;
	}

	public List<Message> getAll() {
		List<Message> list = new ArrayList<Message>();
		SQLiteDatabase db = currentHelper().getReadableDatabase();
		String[] columns = { "id" };
		Cursor c = null;
		try {
			// Only the id column is read, so every other field keeps its Message default.
			c = db.query("message", columns, null, null, null, null, null, null);
			while (c.moveToNext()) {
				Message m = new Message();
				m.id = c.getInt(c.getColumnIndex("id"));
				list.add(m);
			}
		} finally {
			if (c != null)
				c.close();
		}
		return list;
	}

	/**
	 * where is a raw SQL condition, or null for all rows. The limit string is SQLite's
	 * offset,count form, so start 20 and len 10 yields rows 21 to 30 counted from the newest, with
	 * ties broken by svrId and then by id.
	 */
	public List<Message> queryPage(String where, int start, int len) {
		SQLiteDatabase db = currentHelper().getWritableDatabase();
		Cursor c = db.query(
				"message",
				new String[] { "id", "svrId", "status", "type", "format",
						"content", "createTime", "time", "dialogId" },
				where, null, null, null, "time desc, svrId desc, id desc",
				start + "," + len);
		List<Message> list = new ArrayList<Message>();
		Message m;
		while (c.moveToNext()) {
			m = new Message();
			m.id = c.getInt(c.getColumnIndex("id"));
			m.svrId = c.getInt(c.getColumnIndex("svrId"));
			m.status = c.getInt(c.getColumnIndex("status"));
			m.type = c.getInt(c.getColumnIndex("type"));
			m.format = c.getInt(c.getColumnIndex("format"));
			m.content = c.getString(c.getColumnIndex("content"));
			m.time = c.getInt(c.getColumnIndex("time"));
			m.dialogId = c.getInt(c.getColumnIndex("dialogId"));
			list.add(m);
		}
		c.close();
		return list;
	}

	public void updateStatusWhere(String where, int status) {
		SQLiteDatabase db = currentHelper().getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("status", status);
		try {
			// Errors are logged and dropped, and the matched row count is not passed back to the
			// caller.
			db.update("message", values, where, null);
		} catch (SQLException e) {
			Log.e(TAG, e.toString());
		}
	}

	public void updateStatusByIds(List<Integer> ids, int status) {
		SQLiteDatabase db = currentHelper().getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("status", status);
		int len = ids.size();
		// For ids [3, 7, 9] the loop builds id in (3,7,9), adding a comma only between entries.
		String where = "id in (";
		for (int i = 0; i < len; i++) {
			where += String.valueOf(ids.get(i));
			if (i < len - 1)
				where += ",";
		}
		where += ")";
		db.update("message", values, where, null);
	}

	public boolean insert(Message m) {
		SQLiteDatabase db = currentHelper().getWritableDatabase();
		ContentValues v = new ContentValues();
		v.put("svrId", m.svrId);
		v.put("type", m.type);
		v.put("format", m.format);
		v.put("status", m.status);
		v.put("time", m.time);
		// createTime is stamped here in seconds and ignores any value on m, and columns that are
		// not put stay null.
		v.put("createTime", System.currentTimeMillis() / 1000);
		v.put("dialogId", m.dialogId);
		v.put("content", m.content);

		try {
			long id = db.insertOrThrow("message", null, v);
			// The new row id is written back into m only when it is positive.
			if (id > 0)
				m.id = (int) id;

		} catch (SQLException e) {
			Log.e(TAG, e.toString());
			return false;
		}
		return true;
	}

	public boolean deleteByDialog(int dialogId) {
		SQLiteDatabase db = currentHelper().getWritableDatabase();
		// Returns true whenever the statement runs, even if no row matched, and an SQLException
		// yields false without logging.
		boolean ret = false;
		try {
			String sql = "delete from message where dialogId=" + dialogId;
			db.execSQL(sql);
			ret = true;
		} catch (SQLException e) {
		}
		return ret;

	}

	public boolean delete(int id) {
		SQLiteDatabase db = currentHelper().getWritableDatabase();
		boolean ret = false;
		try {
			// Same contract as deleteByDialog, keyed on the row id instead.
			String sql = "delete from message where id=" + id;
			db.execSQL(sql);
			ret = true;
		} catch (SQLException e) {
		}

		return ret;

	}

	public boolean existsBySvrId(int svrId) {
		SQLiteDatabase db = currentHelper().getReadableDatabase();
		String q = "select count(*) from message where svrId = " + svrId;
		Cursor c = db.rawQuery(q, null);
		// count(*) always yields one row, so moveToFirst succeeds and 0 means no match.
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return (n > 0);
	}
}
