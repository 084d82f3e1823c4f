// Stand-in for the video SDK's renderer (not rebuilt): on a worker thread it copies the scene's first clip to the output,
// or, for a scene with frames, writes them as JPEG thumbnails ("%d" in the output is the frame number from 1).
package com.duanqu.qupai.frontend.android;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.duanqu.qupai.utils.BitmapUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class RenderTask {
    public interface OnCompletionListener {
        void onCompletion(RenderTask task);
    }

    public interface OnProgressListener {
        void onProgress(RenderTask task, float progress);
    }

    private static final String TAG = "RenderTask";
    private final Handler main = new Handler(Looper.getMainLooper());
    private OnCompletionListener completionListener;
    private OnProgressListener progressListener;
    private String scene, output;
    private int progressStart, progressTotal;
    private volatile int units = 1;
    private volatile boolean stopped;

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnProgressListener(OnProgressListener listener) {
        progressListener = listener;
    }

    /** The sound project is not mixed: the copy keeps the clip's own sound. */
    public void setSource(String scene, String sound) {
        this.scene = scene;
    }

    public void setOutputURL(String output) {
        this.output = output;
    }

    public void setVideoBitrate(int bitrate) {
    }

    public void setProgressStart(int start) {
        progressStart = start;
    }

    public void setProgressTotal(int total) {
        progressTotal = total;
    }

    public int getProgressStart() {
        return progressStart;
    }

    public int getProgressTotal() {
        return progressTotal;
    }

    /** Work units: the frames to write, or 1 for a video. */
    public float getDuration() {
        return units;
    }

    public void start() {
        new Thread(this::render, TAG).start();
    }

    public void stop() {
        stopped = true;
    }

    public void dispose() {
        stopped = true;
        completionListener = null;
        progressListener = null;
    }

    private void render() {
        try {
            JsonNode root = new ObjectMapper().readTree(new File(scene));
            JsonNode clip = null;
            for (JsonNode node : root.findParents("type")) {
                if ("video".equals(node.get("type").asText())) {
                    clip = node;
                    break;
                }
            }
            int frames = root.get("frameCount").asInt();
            if (frames == 0) {
                Files.copy(new File(clip.get("src").asText()).toPath(), new File(output).toPath(), StandardCopyOption.REPLACE_EXISTING);
                post(1);
            } else {
                units = frames;
                float seconds = (float) (clip.get("outPoint").asDouble() - clip.get("inPoint").asDouble());
                for (int i = 1; i <= frames && !stopped; i++) {
                    Bitmap frame = frame(clip.get("src").asText(), (long) (seconds * 1e6 * (i - 1) / frames),
                            root.get("width").asInt(), root.get("height").asInt());
                    BitmapUtil.writeBitmap(String.format(output, i), frame, Bitmap.CompressFormat.JPEG, 90);
                    post(i);
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "render failure: " + scene, e);
        }
        main.post(() -> {
            if (completionListener != null) completionListener.onCompletion(this);
        });
    }

    private void post(final float done) {
        main.post(() -> {
            if (progressListener != null) progressListener.onProgress(this, done);
        });
    }

    /** The clip's frame at that time, or a plain grey frame when it can't be decoded. */
    private static Bitmap frame(String video, long timeUs, int width, int height) {
        Bitmap frame = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(video);
            frame = retriever.getFrameAtTime(timeUs);
        } catch (RuntimeException e) {
            Log.w(TAG, "no frame from " + video);
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
            }
        }
        if (frame != null) return Bitmap.createScaledBitmap(frame, width, height, true);
        frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.DKGRAY);
        return frame;
    }
}
