// Replacement for Alibaba media upload's listener (called on the main thread).
package com.alibaba.sdk.android.media.upload;

import com.alibaba.sdk.android.media.utils.FailReason;

public interface UploadListener {
    void onUploading(UploadTask task);

    void onUploadFailed(UploadTask task, FailReason reason);

    void onUploadCancelled(UploadTask task);

    void onUploadComplete(UploadTask task);
}
