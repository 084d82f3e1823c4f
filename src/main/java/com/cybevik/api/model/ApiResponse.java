/*
 * Wraps a JSON reply that holds an integer "code", an optional "error" object and an optional
 * "result" object. Once constructed, its getters read those fields without throwing.
 */
package com.cybevik.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {
    protected final String message = null;

    protected final JSONObject json;//返回的原始数据都存在了这里
    protected final int code;

    public ApiResponse(JSONObject response) throws JSONException {
        this.json = response;
        // Throws JSONException when "code" is missing or not an integer, so every instance has a
        // code.
        this.code = json.getInt("code");
    }

    public String getErrorDescription() {
        String description = "";
        JSONObject error = json.optJSONObject("error");
        if (error != null) {
            description = error.optString("description", "");
        }
        return description;
    }

    /**
     * Returns null if "result" or the key is absent or not convertible to a string.
     */
    public String getString(String key) {
        JSONObject result = json.optJSONObject("result");
        String res = null;
        if (result != null) {
            try {
                res = result.getString(key);
            } catch (JSONException e) {
            }
        }
        return res;
    }

    public int getInt(String key) {
        JSONObject result = json.optJSONObject("result");
        // Zero stands for both a missing key and a real zero value, so callers cannot tell them
        // apart.
        int res = 0;
        if (result != null) {
            try {
                res = result.getInt(key);
            } catch (JSONException e) {
            }
        }
        return res;
    }

    public JSONObject getResult() {
        return json.optJSONObject("result");
    }

    public int getCode() {
        return this.code;
    }

    public boolean isLoginRequired() {
		// Any of these four codes counts as needing a login; every other code gives false.
		return this.code == 10006 || this.code == 11104 || code == 10602 || code == 10601;
    }

    public String getErrorMessage() {
        return getErrorDescription();
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
