// Device stand-in for the chat's voice recorder: no microphone; stopping writes a silent WAV file as long as the press lasted.
package com.easemob.util;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class VoiceRecorder {
    private static final int RATE = 8000;

    private final Handler levelHandler;
    private boolean recording;
    private long startTime;
    private String fileName;
    private File file;

    public VoiceRecorder(Handler levelHandler) {
        this.levelHandler = levelHandler;
    }

    /** Starts a recording for the chat with the given user; returns the file it goes to. */
    public String startRecording(String appKey, String toUser, Context context) {
        fileName = toUser + System.currentTimeMillis() + ".wav";
        file = new File(PathUtil.getInstance().getVoicePath(), fileName);
        startTime = SystemClock.elapsedRealtime();
        recording = true;
        // the level shown while recording: the stand-in hears silence
        levelHandler.sendEmptyMessage(0);
        return file.getAbsolutePath();
    }

    /** Ends the recording and returns its length in whole seconds (0 when shorter than one). */
    public int stopRecoding() {
        if (!recording) return 0;
        recording = false;
        long millis = Math.min(SystemClock.elapsedRealtime() - startTime, 60000);
        int samples = (int) (millis * RATE / 1000);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wavHeader(samples));
            byte[] silence = new byte[samples];
            java.util.Arrays.fill(silence, (byte) 0x80);
            out.write(silence);
        } catch (IOException e) {
            file.delete();
            return -1;
        }
        return (int) (millis / 1000);
    }

    public void discardRecording() {
        recording = false;
        if (file != null) file.delete();
    }

    public boolean isRecording() {
        return recording;
    }

    public String getVoiceFilePath() {
        return file == null ? null : file.getAbsolutePath();
    }

    /** The name of the last recording's file. */
    public String getVoiceFileName(String user) {
        return fileName;
    }

    /** RIFF header of 8-bit mono PCM. */
    private static byte[] wavHeader(int samples) {
        byte[] h = new byte[44];
        put(h, 0, "RIFF");
        int32(h, 4, 36 + samples);
        put(h, 8, "WAVEfmt ");
        int32(h, 16, 16);
        h[20] = 1;
        h[22] = 1;
        int32(h, 24, RATE);
        int32(h, 28, RATE);
        h[32] = 1;
        h[34] = 8;
        put(h, 36, "data");
        int32(h, 40, samples);
        return h;
    }

    private static void put(byte[] to, int at, String text) {
        for (int i = 0; i < text.length(); i++) to[at + i] = (byte) text.charAt(i);
    }

    private static void int32(byte[] to, int at, int value) {
        for (int i = 0; i < 4; i++) to[at + i] = (byte) (value >> (8 * i));
    }
}
