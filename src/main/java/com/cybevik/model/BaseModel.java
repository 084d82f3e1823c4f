package com.cybevik.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;

/**
 * Base of persisted models. It provides a shared Gson instance and an insert hook.
 */
public abstract class BaseModel implements Serializable {

    private static final long serialVersionUID = 1L;
    private static Gson _gson = null;

    /**
     * Created lazily without synchronization. 8, 128 and 64 are the Modifier flags STATIC,
     * TRANSIENT and VOLATILE.
     */
    public static Gson gson() {
        if (_gson == null) {
            // skip static, transient and volatile fields
            _gson = new GsonBuilder()
                    .excludeFieldsWithModifiers(8, 128, 64)
                    .create();
        }

        return _gson;
    }

    public abstract boolean insert();
}
