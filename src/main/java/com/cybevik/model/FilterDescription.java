package com.cybevik.model;

import java.util.List;

/**
 * One section of the pair filter settings: its rows and the text under them.
 */
public class FilterDescription {
    public List<ConfigItem> rows;
    public String footerText;

    public List<ConfigItem> getRows() {
        return rows;
    }

    public void setRows(List<ConfigItem> rows) {
        this.rows = rows;
    }
}
