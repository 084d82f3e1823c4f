// Replacement for Alibaba's media upload service: the file's bytes go to the replacement server's /stub/upload
// (base URL from the cybevik.api.base setting), which answers with the URL it serves them at.
package com.alibaba.sdk.android.media;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.media.upload.UploadListener;
import com.alibaba.sdk.android.media.upload.UploadOptions;
import com.alibaba.sdk.android.media.upload.UploadTask;
import com.alibaba.sdk.android.media.utils.FailReason;
import com.alibaba.sdk.android.media.utils.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

public class MediaService {
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Uploads on a worker thread; the listener hears of it on the main thread. */
    public void upload(File file, String namespace, UploadOptions options, UploadListener listener) {
        UploadTask task = new UploadTask(file.length());
        new Thread(() -> {
            try {
                byte[] data = Files.readAllBytes(file.toPath());
                String base = System.getProperty("cybevik.api.base", "http://app.api.example");
                HttpURLConnection connection = (HttpURLConnection) new URL(base + "/stub/upload?name="
                        + URLEncoder.encode(file.getName(), "UTF-8") + "&secret=media").openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(data);
                }
                task.setCurrent(data.length);
                main.post(() -> listener.onUploading(task));
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) throw new IOException("upload refused: HTTP " + code);
                task.getResult().url = new JSONObject(new String(HttpUtils.readAll(connection.getInputStream()), "UTF-8")).getString("url");
                main.post(() -> listener.onUploadComplete(task));
            } catch (IOException | JSONException e) {
                FailReason reason = new FailReason(e.toString());
                main.post(() -> listener.onUploadFailed(task, reason));
            }
        }, "MediaService").start();
    }
}
