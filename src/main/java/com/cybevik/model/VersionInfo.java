package com.cybevik.model;

/**
 * A published app version: the update check's answer and the version push (type 13).
 */
public class VersionInfo {
    public Integer versionCode;
    public String versionName;
    public String description;
    public String url;

    public Integer getVersionCode() {
        return versionCode;
    }
}
