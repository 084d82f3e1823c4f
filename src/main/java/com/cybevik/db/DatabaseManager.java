/*
 * Keeps a single process-wide DatabaseHelper that every DAO subclass reaches through
 * currentHelper, created lazily for the current user or for id 0 when nobody is signed in.
 */
package com.cybevik.db;

import com.cybevik.model.User;

public class DatabaseManager {
	private static DatabaseHelper helper;
	public static DatabaseHelper openHelper(DatabaseHelper h) {
		 return openHelper(h, false);
	}
	// With close set, the shared helper is closed and dropped and null is returned.
	public static synchronized DatabaseHelper openHelper(DatabaseHelper h, boolean close) {
		 if(close) {
			 if(helper != null) {
				 helper.close();
				 helper = null;
			 }
			 return null;
		 }
		// An existing helper is returned as is, even if the current user has changed since it was
		// made; closing first forces a reopen.
		if(h == null) {
			if(helper == null) {
				if(User.current() != null) {
					helper = new DatabaseHelper(User.current().getId());
				}
				else {
					helper = new DatabaseHelper(0);
				}
			}
		}
		else {
			helper = h;
		}
		return helper;
	}
	
	public static DatabaseHelper currentHelper() {
		return openHelper(null);
	}
}
