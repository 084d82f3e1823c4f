/*
 * Bean for a DIY overlay category, with identity based only on id. It stores example images both
 * as one underscore-joined string (example) and as an array (exampleUrl). The getter and setter
 * keep the two in step: getExampleUrl builds the array from the string when needed, and
 * setExampleUrl builds the string from the array.
 */
package com.duanqu.qupai.bean;

import android.text.TextUtils;

public class DIYOverlaySpecies {

    private int id;

    private int priority;

    private String name;

    private String description;

    private String iconUrl;

    /**
     * Flags are ints, not booleans.
     */
    private int isLocal;

    private int isNewRecommend;
    private int status;

    private String webUrl;

    private String example;

    private String[] exampleUrl;

    private int isNew;

    public DIYOverlaySpecies(int id, int priority, String name, String description, String iconUrl, int isLocal, int isNewRecommend) {
        this.id = id;
        this.priority = priority;
        this.name = name;
        this.description = description;
        this.iconUrl = iconUrl;
        this.isLocal = isLocal;
        this.isNewRecommend = isNewRecommend;
    }

    public DIYOverlaySpecies() {

    }

    /**
     * hashCode is derived from id, so two equal instances fall into the same hash bucket.
     */
    @Override
    public boolean equals(Object o) {
        // Only id is compared, so two species with the same id but different names are equal;
        // instanceof also makes a null argument unequal.
        if (o instanceof DIYOverlaySpecies && ((DIYOverlaySpecies) o).id == id) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getExample() {
        return example;
    }

    public String[] getExampleUrl() {
        // When the array is null or empty but example has text, it is split on "_" and cached. For
        // example, "a.png_b.png" gives ["a.png", "b.png"].
        if ((null == exampleUrl || exampleUrl.length == 0) && !TextUtils.isEmpty(example)) {
            exampleUrl = example.split("_");
        }
        return exampleUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getId() {
        return id;
    }

    public int getIsLocal() {
        return isLocal;
    }

    public int getIsNew() {
        return isNew;
    }

    public int getIsNewRecommend() {
        return isNewRecommend;
    }

    public String getName() {
        return name;
    }

    public int getPriority() {
        return priority;
    }

    public int getStatus() {
        return status;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setExample(String example) {
        this.example = example;
    }

    public void setExampleUrl(String[] exampleUrl) {
        // The elements are joined with "_" and no trailing separator, so ["a", "b", "c"] becomes
        // "a_b_c"; getExampleUrl reverses this split.
        if (null != exampleUrl && exampleUrl.length > 0) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < exampleUrl.length; i++) {
                if (i == exampleUrl.length - 1) {
                    sb.append(exampleUrl[i]);
                } else {
                    sb.append(exampleUrl[i]).append("_");
                }
            }
            this.example = sb.toString();
        }
        // A null or empty array leaves example unchanged, so the next getExampleUrl rebuilds the
        // array from the old string.
        this.exampleUrl = exampleUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIsLocal(int isLocal) {
        this.isLocal = isLocal;
    }

    public void setIsNew(int isNew) {
        this.isNew = isNew;
    }

    public void setIsNewRecommend(int isNewRecommend) {
        this.isNewRecommend = isNewRecommend;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }


}
