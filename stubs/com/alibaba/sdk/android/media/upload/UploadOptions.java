// Replacement for Alibaba media upload's options: the folder the file goes to.
package com.alibaba.sdk.android.media.upload;

public class UploadOptions {
    public final String dir;

    private UploadOptions(String dir) {
        this.dir = dir;
    }

    public static class Builder {
        private String dir;

        public Builder dir(String dir) {
            this.dir = dir;
            return this;
        }

        public UploadOptions build() {
            return new UploadOptions(dir);
        }
    }
}
