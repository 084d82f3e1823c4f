/*
 * Builds paths for new video and image files under external storage, creating folders on the way.
 * Each file is named after the current millisecond. The class also writes a byte array into a
 * folder, creating that folder first.
 */
package com.cybevik.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * The app's files on external storage: downloaded and recorded videos and their thumbnails.
 */
public class FileUtils {
    public static final String videoDirName = "donever/video";
    public static final String imageDirName = "donever/image";

    public static void ensureDirectory(String path) {
        // Creates any missing parent folders; a folder that already exists is left as it is.
        new File(path).mkdirs();
    }

    public static void writeBytesToFile(byte[] data, String dir, String name) throws IOException {
        ensureDirectory(dir);
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /**
     * A user id as three folders of three digits: 12345 gives "000/012/345".
     */
    public static String formatIdAsPath(int id) {
        // Zero-padding to nine digits gives three groups of three. A ten-digit id keeps every
        // digit, and the last group gets four: 2147483647 gives "214/748/3647".
        String digits = String.format(Locale.US, "%09d", id);
        return digits.substring(0, 3) + "/" + digits.substring(3, 6) + "/" + digits.substring(6);
    }

    public static String newVideoFilePath() {
        return newFilePath(videoDirName, ".mp4");
    }

    public static String newImageFilePath() {
        return newFilePath(imageDirName, ".jpg");
    }

    private static String newFilePath(String dirName, String extension) {
        String dir = Environment.getExternalStorageDirectory() + File.separator + dirName;
        ensureDirectory(dir);
        // The name comes only from the current millisecond, so two calls within the same
        // millisecond return the same path.
        return dir + File.separator + System.currentTimeMillis() + extension;
    }
}
