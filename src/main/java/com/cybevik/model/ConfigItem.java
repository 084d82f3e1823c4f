/*
 * Holds one configuration entry in public fields, with a getter and setter for its default value.
 */
package com.cybevik.model;

public class ConfigItem {
    public String name;
    public String key;
    public String type;
    public String defaultValue;

    public String getDefaultValue() {
        return this.defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
