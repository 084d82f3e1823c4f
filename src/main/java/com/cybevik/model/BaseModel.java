/*
 * Abstract serializable base that gives subclasses one shared Gson, built on the first gson() call
 * and reused after that, and makes each subclass define insert() for its own saving.
 */
package com.cybevik.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.lang.reflect.Modifier;

public abstract class BaseModel implements Serializable {

    private static final long serialVersionUID = 1L;
    private static Gson _gson = null;

    /**
     * Created lazily without synchronization.
     */
    public static Gson gson() {
        if (_gson == null) {
            // skip static, transient and volatile fields
            _gson = new GsonBuilder()
                    .excludeFieldsWithModifiers(Modifier.STATIC, Modifier.TRANSIENT, Modifier.VOLATILE)
                    .create();
        }

        return _gson;
    }

    /**
     * Returns whether the save succeeded; ForumThread and Pair simply return false.
     */
    public abstract boolean insert();
}
