package com.cybevik.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cybevik.model.Message;
import com.cybevik.model.Talk;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Dialog rows are stored under their own id; the update and unread methods take that id.
 */
public class DialogDao extends DatabaseManager {
    private static final String TAG = DialogDao.class.getSimpleName();

    public static final String[] createStatements = {
            "CREATE TABLE IF NOT EXISTS dialog ( "
                    + "id INTEGER PRIMARY KEY, " + "type INTEGER, "
                    + "ontop TINYINT , " + "svrId INTEGER, " + "toId INTEGER, "
                    + "unreadCount INTEGER, " + "lastContent TEXT, "
                    + "lastTime INTEGER, " + "lastActive INTEGER, "
                    + "lastStatus INTEGER, "
                    + "reserved TEXT, " + "reserved1 INTEGER, " + "emName TEXT)",
            "CREATE INDEX IF NOT EXISTS  dialogIdIndex ON dialog ( id )",
            "CREATE INDEX IF NOT EXISTS  dialogToIdIndex ON dialog ( toId )",
            "CREATE INDEX IF NOT EXISTS  dialogUnreadCountIndex ON dialog ( unreadCount )",
            "CREATE INDEX IF NOT EXISTS  dialogLastTimeIndex ON dialog (lastTime)" };

    /**
     * Looks up by emName with a bound argument, so any string is allowed. When rows share an
     * emName, only the most recent by lastTime is returned; with no match the result is null.
     */
    public Talk findByEmName(String emName) {
        SQLiteDatabase db = currentHelper().getReadableDatabase();
        String[] columns = { "id", "toId", "unreadCount", "lastContent",
                "lastTime", "lastActive", "lastStatus", "emName" };
        String selection = "emName=?";

        Cursor c = db.query("dialog", columns, selection,
                new String[] { emName }, null, null, "lastTime desc", "0,1");

        if (c.moveToFirst()) {
            Talk d = new Talk();
            d.id = c.getInt(c.getColumnIndex("id"));
            d.toId = c.getInt(c.getColumnIndex("toId"));
            d.unreadCount = c.getInt(c.getColumnIndex("unreadCount"));
            d.lastContent = c.getString(c.getColumnIndex("lastContent"));
            d.lastTime = c.getInt(c.getColumnIndex("lastTime"));
            d.lastActive = c.getInt(c.getColumnIndex("lastActive"));
            d.emName = c.getString(c.getColumnIndex("emName"));
            d.lastStatus = c.getInt(c.getColumnIndex("lastStatus"));
            // A stored SENDING status is reported as 0, so a send interrupted before it finished
            // is not shown as still in progress.
            if (d.lastStatus == Message.MessageStatus.SENDING.ordinal()) {
                d.lastStatus = 0;
            }
            c.close();
            return d;
        }
        c.close();
        return null;
    }

    /**
     * Returns all dialogs, newest lastTime first. The list is synchronized so other threads may
     * change it after return.
     */
    public List<Talk> load() {
        SQLiteDatabase db = currentHelper().getReadableDatabase();
        String[] columns = { "id", "toId", "unreadCount", "lastContent",
                "lastTime", "lastActive", "lastStatus", "emName" };

        Cursor c = db.query("dialog", columns, null, null, null, null,
                "lastTime desc", null);
        List<Talk> list = Collections
                .synchronizedList(new LinkedList<Talk>());

        while (c.moveToNext()) {
            Talk d = new Talk();
            d.id = c.getInt(c.getColumnIndex("id"));
            d.toId = c.getInt(c.getColumnIndex("toId"));
            d.unreadCount = c.getInt(c.getColumnIndex("unreadCount"));
            d.lastContent = c.getString(c.getColumnIndex("lastContent"));
            d.lastTime = c.getInt(c.getColumnIndex("lastTime"));
            d.lastActive = c.getInt(c.getColumnIndex("lastActive"));
            d.lastStatus = c.getInt(c.getColumnIndex("lastStatus"));

            // emName is not read from the row here; it comes only from the Talk's own contact, if
            // it has one.
            if (d._contact != null)
                d.emName = d._contact.getEmName();

            if (d.lastStatus == Message.MessageStatus.SENDING.ordinal()) {
                d.lastStatus = 0;
            }
            list.add(d);
        }
        c.close();
        return list;
    }

    /**
     * The argument is matched against the dialog id column. Nothing happens when no row matches,
     * and SQL errors are only logged.
     */
    public void incrementUnread(int dialogId) {
        SQLiteDatabase db = currentHelper().getWritableDatabase();
        try {
            String q = "UPDATE dialog SET unreadCount = unreadCount + 1 WHERE id = "
                    + dialogId;
            db.execSQL(q);
        } catch (SQLException e) {
            Log.e(TAG, String.valueOf(e.getMessage()), e);
        }
    }

    public void setUnreadCount(int dialogId, int n) {
        ContentValues values = new ContentValues();
        values.put("unreadCount", n);
        SQLiteDatabase db = currentHelper().getWritableDatabase();

        // Sets the count outright, so passing 0 marks the dialog read.
        db.update("dialog", values, "id=" + dialogId, null);
    }

    public boolean save(Talk talk) {
        return save(talk, currentHelper().getWritableDatabase());
    }

    /**
     * Replace inserts or overwrites the whole row with this id. Columns not set here, such as
     * ontop and svrId, are reset to null on overwrite. lastActive is always stamped with the
     * current time in seconds.
     */
    public boolean save(Talk talk, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("id", talk.id);
        values.put("type", talk.type);
        values.put("toId", talk.toId);
        values.put("unreadCount", talk.unreadCount);
        values.put("lastContent", talk.lastContent);
        values.put("lastTime", talk.lastTime);
        values.put("lastStatus", talk.lastStatus);
        values.put("emName", talk.getEmName());
        values.put("lastActive", (int) (System.currentTimeMillis() / 1000));
        try {
            db.replaceOrThrow("dialog", null, values);
        } catch (SQLException e) {
            Log.e(TAG, e.toString());
            return false;
        }
        return true;
    }

    /**
     * Counts dialogs that have unread messages, not the messages; countUnreadMessages gives the total.
     */
    public int countUnreadTalks() {
        SQLiteDatabase db = currentHelper().getWritableDatabase();
        String sql = "select count(unreadCount) from dialog where unreadCount > 0";
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        int ret = c.getInt(0);
        c.close();
        return ret;
    }

    /**
     * Returns the dialog with this id, or null when there is none.
     */
    public Talk find(int dialogId) {
        SQLiteDatabase db = currentHelper().getReadableDatabase();
        String[] columns = { "id", "toId", "unreadCount", "lastContent",
                "lastTime", "lastActive", "lastStatus" };
        Cursor c = db.query("dialog", columns, "id=?", new String[] { String.valueOf(dialogId) },
                null, null, "lastTime desc", "0,1");
        if (c.moveToFirst()) {
            Talk d = new Talk();
            d.id = c.getInt(c.getColumnIndex("id"));
            d.toId = c.getInt(c.getColumnIndex("toId"));
            d.unreadCount = c.getInt(c.getColumnIndex("unreadCount"));
            d.lastContent = c.getString(c.getColumnIndex("lastContent"));
            d.lastTime = c.getInt(c.getColumnIndex("lastTime"));
            d.lastActive = c.getInt(c.getColumnIndex("lastActive"));
            d.lastStatus = c.getInt(c.getColumnIndex("lastStatus"));
            if (d.lastStatus == Message.MessageStatus.SENDING.ordinal()) {
                d.lastStatus = 0;
            }
            c.close();
            return d;
        }
        c.close();
        return null;
    }

    public void setLastStatus(int dialogId, int status) {
        ContentValues values = new ContentValues();
        values.put("lastStatus", status);

        SQLiteDatabase db = currentHelper().getWritableDatabase();

        db.update("dialog", values, "id=" + dialogId, null);
    }

    public boolean updateLast(Talk talk) {
        ContentValues values = new ContentValues();
        values.put("lastContent", talk.lastContent);
        values.put("lastTime", talk.lastTime);
        values.put("lastActive", talk.lastActive);
        values.put("lastStatus", talk.lastStatus);
        SQLiteDatabase db = currentHelper().getWritableDatabase();

        // Returns false when no row has this id; nothing is inserted.
        return db.update("dialog", values, "id=" + talk.id, null) > 0;
    }

    /**
     * A toId can match several rows; the one with the latest lastTime is returned.
     */
    public Talk findByToId(int toId) {
        SQLiteDatabase db = currentHelper().getReadableDatabase();
        String[] columns = { "id", "toId", "unreadCount", "lastContent",
                "lastTime", "lastActive", "lastStatus", "emName" };

        Cursor c = db.query("dialog", columns, "toId=" + toId, null, null, null,
                "lastTime desc", null);
        if (c.moveToFirst()) {
            Talk d = new Talk();
            d.id = c.getInt(c.getColumnIndex("id"));
            d.toId = c.getInt(c.getColumnIndex("toId"));
            d.unreadCount = c.getInt(c.getColumnIndex("unreadCount"));
            d.lastContent = c.getString(c.getColumnIndex("lastContent"));
            d.lastTime = c.getInt(c.getColumnIndex("lastTime"));
            d.lastActive = c.getInt(c.getColumnIndex("lastActive"));
            d.emName = c.getString(c.getColumnIndex("emName"));
            d.lastStatus = c.getInt(c.getColumnIndex("lastStatus"));
            if (d.lastStatus == Message.MessageStatus.SENDING.ordinal()) {
                d.lastStatus = 0;
            }
            c.close();
            return d;
        }
        c.close();
        return null;
    }

    public int countUnreadMessages() {
        SQLiteDatabase db = currentHelper().getReadableDatabase();
        // sum over zero rows yields SQL NULL, which getInt returns as 0, so no unread dialogs
        // gives 0.
        String sql = "select sum(unreadCount) from dialog where unreadCount > 0";
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        int ret = c.getInt(0);
        c.close();
        return ret;
    }

    public boolean existsByToId(int toId) {
        SQLiteDatabase db = currentHelper().getReadableDatabase();
        String q = "select count(id) from dialog where toId = " + toId;
        Cursor c = db.rawQuery(q, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return (n > 0);
    }

    /**
     * Removes every dialog row with this toId. Its messages are left in place; use
     * MessageDao.deleteByDialog for those.
     */
    public boolean delete(int toId) {
        SQLiteDatabase db = currentHelper().getWritableDatabase();
        boolean ret = true;
        try {
            db.delete("dialog", "toId=" + toId, null);
        } catch (SQLException e) {
            Log.e(TAG, e.toString());
            ret = false;
        }
        return ret;
    }
}
