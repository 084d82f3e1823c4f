// Replacement for Alibaba media upload's task: bytes sent so far, the file's size, and the result (the file's URL).
package com.alibaba.sdk.android.media.upload;

public class UploadTask {
    public static class Result {
        public String url;
    }

    private final long total;
    private volatile long current;
    private final Result result = new Result();

    public UploadTask(long total) {
        this.total = total;
    }

    public long getCurrent() {
        return current;
    }

    public void setCurrent(long current) {
        this.current = current;
    }

    public long getTotal() {
        return total;
    }

    public Result getResult() {
        return result;
    }
}
