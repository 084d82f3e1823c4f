/*
 * Opens one SQLite database per user id at schema version 5, building the tables from statement
 * arrays that DialogDao, MessageDao and ContactDao expose, and bringing older databases forward by
 * adding columns. On API 11 and later the constructor itself opens the database for writing, so
 * onCreate or onUpgrade runs during construction, before write-ahead logging is switched on.
 */
package com.cybevik.db;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import com.cybevik.app.DoNeverApplication;

public class DatabaseHelper extends SQLiteOpenHelper {
	@SuppressLint("NewApi")
	public DatabaseHelper(int uid) {
		// The file name carries the user id, so uid 42 opens donever_42, and the 5 must equal the
		// highest step handled in onUpgrade.
		super( DoNeverApplication.getInstance(), "donever_" + uid, null, 5 );
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			SQLiteDatabase db = this.getWritableDatabase();
			db.enableWriteAheadLogging();
		}
	}

	/**
	 * Statements run in array order and any failure propagates, unlike the ALTERs below, which are
	 * logged and skipped.
	 */
	private void runAll(SQLiteDatabase db, String[] stms) {
		for (int i = 0; i < stms.length; i++)
			db.execSQL(stms[i]);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		runAll(db, DialogDao.createStatements);
		runAll(db, MessageDao.createStatements);
		runAll(db, ContactDao.SCHEMA);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int old, int newv) {
		// Each step runs only when the stored version is older, so a database at version 2 gets
		// steps 3, 4 and 5 in that order. A failing ALTER (a column that already exists) is logged
		// and the remaining ones still run.
		if (old < 2)
			alter(db, "ALTER TABLE contact ADD COLUMN pictures TEXT");

		if(old<3)
			alter(db, "ALTER TABLE dialog ADD COLUMN lastStatus INTEGER");
		
		if(old<4){
			alter(db, "ALTER TABLE dialog ADD COLUMN emName TEXT");
			alter(db, "ALTER TABLE contact ADD COLUMN emName TEXT");
			alter(db, "ALTER TABLE contact ADD COLUMN emEnabled INTEGER");
			alter(db, "ALTER TABLE contact ADD COLUMN lastContent TEXT");
			alter(db, "ALTER TABLE contact ADD COLUMN unreadCount INTEGER");
			alter(db, "ALTER TABLE contact ADD COLUMN lastTime INTEGER");
			alter(db, "ALTER TABLE contact ADD COLUMN lastActive INTEGER");
			alter(db, "ALTER TABLE contact ADD COLUMN lastStatus INTEGER");
		}
		
		if(old<5){
			alter(db, "ALTER TABLE contact ADD COLUMN type INTEGER");
			alter(db, "ALTER TABLE contact ADD COLUMN birthday TEXT");
			alter(db, "ALTER TABLE contact ADD COLUMN about TEXT");
			alter(db, "ALTER TABLE contact ADD COLUMN hobby TEXT");
		}
	}

	/**
	 * Because the exception is swallowed, onUpgrade returns normally, so the stored version still
	 * advances after a failed step.
	 */
	private void alter(SQLiteDatabase db, String stm) {
		try {
			db.execSQL(stm);
		} catch (Exception e) {
			Log.e("DatabaseHelper", stm, e);
		}
	}
}
