package com.cybevik.db;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.cybevik.app.DoNeverApplication;

/**
 * One SQLite file per user id, named "donever_" plus the id, at schema version 5.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	@SuppressLint("NewApi")
	public DatabaseHelper(int uid) {
		// Bumping the version from 5 requires a matching "old < n" block in onUpgrade.
		super( DoNeverApplication.getInstance(), "donever_" + uid, null, 5 );
		
		if (Build.VERSION.SDK_INT >= 11) {
			// Opening here creates or upgrades the file inside the constructor, so onCreate or
			// onUpgrade runs before any caller gets the helper.
			SQLiteDatabase db = this.getWritableDatabase();
			db.enableWriteAheadLogging();
		}
	}

	private void runAll(SQLiteDatabase db, String[] stms) {
		for (int i = 0; i < stms.length; i++)
			db.execSQL(stms[i]);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Fresh installs get the full current schema, so the ALTER steps in onUpgrade never run
		// for them.
		runAll(db, DialogDao.createStatements);
		runAll(db, MessageDao.createStatements);
		runAll(db, ContactDao.SCHEMA);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int old, int newv) {
		// Each step runs only when the stored version is older, so a database at version 2 gets
		// steps 3, 4 and 5 in that order. Any failure stops the remaining ALTERs and is swallowed,
		// and the version is still recorded as upgraded.
		try {
			if (old < 2)
				db.execSQL("ALTER TABLE contact ADD COLUMN pictures TEXT");

			if(old<3)
				db.execSQL("ALTER TABLE dialog ADD COLUMN lastStatus INTEGER");
			
			if(old<4){
				db.execSQL("ALTER TABLE dialog ADD COLUMN emName TEXT");
				db.execSQL("ALTER TABLE contact ADD COLUMN emName TEXT");
				db.execSQL("ALTER TABLE contact ADD COLUMN emEnabled INTEGER");
				db.execSQL("ALTER TABLE contact ADD COLUMN lastContent TEXT");
				db.execSQL("ALTER TABLE contact ADD COLUMN unreadCount INTEGER");
				db.execSQL("ALTER TABLE contact ADD COLUMN lastTime INTEGER");
				db.execSQL("ALTER TABLE contact ADD COLUMN lastActive INTEGER");
				db.execSQL("ALTER TABLE contact ADD COLUMN lastStatus INTEGER");
			}
			
			if(old<5){
				db.execSQL("ALTER TABLE contact ADD COLUMN type INTEGER");
				db.execSQL("ALTER TABLE contact ADD COLUMN birthday TEXT");
				db.execSQL("ALTER TABLE contact ADD COLUMN about TEXT");
				db.execSQL("ALTER TABLE contact ADD COLUMN hobby TEXT");
			}

		} catch (Exception e) {
		}
	}
}
