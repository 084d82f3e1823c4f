/*
 * Holds the signed-in account on top of Contact and keeps one process-wide current user. current()
 * either loads the cached user from UserStore or replaces it and saves it, so reads and saves pass
 * through one synchronized method. logout() clears the store, the database helper, the download
 * setting and the API session before dropping the cached copy. id() and isFemale() read only the
 * cached copy and never load it.
 */
package com.cybevik.model;

import android.util.Log;

import com.cybevik.api.ApiClient;
import com.cybevik.db.DatabaseManager;
import com.cybevik.db.UserStore;
import com.cybevik.model.account.Permission;
import com.cybevik.stats.PrefsStore;
import com.google.gson.JsonSyntaxException;

import java.util.Hashtable;

public class User extends Contact {

    private static final long serialVersionUID = 3879980927117801685L;
    /**
     * The single in-memory copy of the logged-in user; it is null until current() loads one or a
     * user is set.
     */
    private static User _current = null;
    public String emPassword;
    public Hashtable hashtable;
    public Permission permission;
    public FilterDescription[] filterDescription;
    public String firstAlertMessage;
    public int loginTime;
    public int showFriend;
    public String phoneNum;
    public String wxId;
    public String qqId;
    public long rennId;

    public User() {
    }

    public static User current() {
        return current(null);
    }

    /**
     * With null, returns the cached user, or loads it from UserStore and caches the result, which
     * may still be null. With a user, replaces the cache and saves it. Synchronized so that
     * concurrent loads and saves do not interleave.
     */
    public static synchronized User current(User newUser) {
        if (newUser == null) {
            if (_current != null) {
                newUser = _current;
            } else {
                newUser = _current = UserStore.loadUser();
            }
        } else {
            _current = newUser;
            UserStore.saveUser(newUser);
        }

        return newUser;
    }

    /**
     * Malformed JSON is logged and yields null instead of throwing.
     */
    public static User fromJSON(String json) {
        User user = null;
        try {
            user = gson().fromJson(json, User.class);
        } catch (JsonSyntaxException e) {
            Log.d("", e.toString());
        }
        return user;
    }

    /**
     * Does not load from storage: before the first current() call this returns 0 even if a user is
     * saved.
     */
    public static int id() {
        return _current != null ? _current.id : 0;
    }

    public static boolean isFemale() {
        // Gender 2 counts as female; with no cached user the answer is false.
        return _current != null && _current.gender == 2;
    }

    public static boolean isLoggedIn() {
        // Unlike id(), this can trigger a load from UserStore.
        return current(null) != null;
    }

    /**
     * Clears the stored user, closes the database helper, auto-download setting and API session. The memory
     * cache is cleared last.
     */
    public static void logout() {
        UserStore.clearUser();
        DatabaseManager.openHelper(null, true);
        PrefsStore.setAutoDownload(false);
        ApiClient.getInstance().clearSession();
        _current = null;
    }

    /**
     * Lazily creates a two-slot array whose entries start null, so callers may index 0 and 1 but
     * must handle missing descriptions.
     */
    public FilterDescription[] getFilterDescription() {
        if (filterDescription == null) {
            filterDescription = new FilterDescription[2];
        }
        return filterDescription;
    }

    public boolean insert() {
        // Saves this user but does not make it the cached current user; use current(user) for
        // that.
        return UserStore.saveUser(this);
    }

    public void setFilterDescription(FilterDescription[] filterDescription) {
        this.filterDescription = filterDescription;
    }

    public String toJSON() {
        return gson().toJson(this);
    }
}
