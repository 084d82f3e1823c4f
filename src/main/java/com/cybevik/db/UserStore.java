/*
 * Persists the signed-in User as a JSON string under one key in the default SharedPreferences, and
 * none of these methods touch the database helper. Loading returns null when nothing was saved,
 * and saving reports false when serialization gives null or the commit fails.
 */
package com.cybevik.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cybevik.app.DoNeverApplication;
import com.cybevik.model.User;

public class UserStore extends DatabaseManager {
    private static final String KEY_USER = "1";
    
    public static User loadUser() {
        Context cxt = DoNeverApplication.getInstance();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(cxt);
        String data = pref.getString(KEY_USER, null);
        if(data == null)
            return null;
        // Removes every exact "permission":0, fragment, trailing comma included, before parsing; a
        // zero permission written without a following comma is left in.
        data = data.replace("\"permission\":0,", "");
        return User.fromJSON(data);
    }
    
    public static boolean saveUser(User user) {
        Context cxt = DoNeverApplication.getInstance();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(cxt);
        SharedPreferences.Editor editor = pref.edit();
        
        boolean ok = false;
        String data = user.toJSON();
        if(data != null) {
            editor.putString(KEY_USER, data);
            ok = editor.commit();
        }
        
        return ok;
    }
    
    public static void clearUser() {
        Context cxt = DoNeverApplication.getInstance();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(cxt);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(KEY_USER);
        // commit writes synchronously, and its result is ignored here.
        editor.commit();
    }
}
