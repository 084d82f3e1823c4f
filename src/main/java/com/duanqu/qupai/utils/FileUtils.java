/*
 * Static helpers for the app's file handling. They locate app-specific external directories,
 * delete files and directory trees, read whole files into byte arrays or strings, and copy data
 * from streams, single files and asset folders onto storage. A few helpers list or reorder music
 * folders, ask the media scanner to index a file, or delete files on a background AsyncTask. Most
 * failures are reported as null or false rather than thrown, and the directory getters return null
 * when external storage gives no usable directory.
 */
package com.duanqu.qupai.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;

public class FileUtils {

    /**
     * When true, clearTempFiles returns without deleting anything.
     */
    public static boolean isDebug = false;

    /**
     * Prepended with an underscore to each folder name copied by copyDirectioryToDir, so an asset
     * folder "rock" becomes "default_rock".
     */
    public final static String PREFIX = "default";

    final static String TAG = "FileUtils";

    public static File getResourcesUnzipPath(Context ctx) {
        // getExternalFilesDir can return null when external storage is unavailable; the exists
        // check also turns a missing directory into null.
        File root = ctx.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (null != root && root.exists()) {
            return root;
        }else {
            return null;
        }
    }

    public static File getResourcesDownloadPath(Context ctx) {
        File root = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (null != root && root.exists()) {
            return root;
        }else {
            return null;
        }

    }

    public static File getResourcesGuidePath(Context ctx) {
        File root = ctx.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (null != root && root.exists()) {
            return root;
        }else {
            return null;
        }
    }

    public static File getResourcesCachePath(Context ctx) {
        File root = ctx.getExternalCacheDir();
        if (null != root && root.exists()) {
            return root;
        }else {
            return null;
        }
    }

    public  static boolean checkExtenExternalStorageMounted(){
        return Environment.MEDIA_MOUNTED.equals(Environment
                 .getExternalStorageState());
    }
    public static int getVersion(Context context) {
        // Stays -1 when the package lookup throws.
        int version = -1;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    public static class ExtensionFilter implements FilenameFilter {
        public final String _DotExtension;

        public ExtensionFilter(String extension) {
            // The dot is added here, so "mp4" matches "clip.mp4" but not "clipmp4"; matching is
            // case-sensitive and the directory argument is ignored.
            _DotExtension = "." + extension;
        }

        @Override
        public boolean accept(File file, String s) {
            return s.endsWith(_DotExtension);
        }
    }

    /**
     * Removes everything inside dir but keeps dir itself; subdirectories go through
     * deleteDirectory, which calls back into this method, so the recursion reaches every level.
     */
    public static void clearDirectory(File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null when dir is not a directory or cannot be read, in which case
        // nothing happens.
        if(files != null) {
          for (File file : files) {
            if (file.isDirectory()) {
              deleteDirectory(file);
            } else {
              file.delete();
            }
          }
        }
    }

    /**
     * 递归删除所有文件
     *
     * @param dirpath
     */
    public static void deleteFiles(File dirpath) {
        // A null or missing path is silently ignored.
        if (dirpath == null || !dirpath.exists()) {
            return;
        }

        if (dirpath.isDirectory()) {
            File[] files = dirpath.listFiles();
            if (files.length == 0) {
                // 如果是空目录，则直接删除
                dirpath.delete();
            } else {
                // 递归删除子目录中的文件
                for (File f : files) {
                    // File.delete refuses a non-empty directory, so the parent is only actually
                    // removed by the attempt made after its last child is gone.
                    deleteFiles(f);
                    // 文件夹中的所有文件删除后，则删除空的文件夹
                    dirpath.delete();
                }
            }
        } else {
            // 删除文件
            dirpath.delete();
        }
    }

    public static void clearTempFiles(String dir) {
        if (isDebug)
            return;
        File file = new File(dir);
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            // Only top-level regular files are considered: "tmp_1.mp4" is deleted, while
            // "video_1.mp4", "a.jpg" and any subdirectory are kept.
            for (File f : files) {
                if (f.isDirectory())
                    continue;

                String fileName = f.getName();
                if (!fileName.endsWith(".mp4"))
                    continue;

                if (fileName.startsWith("video_"))
                    continue;

                f.delete();
            }
        }
    }

    public static boolean deleteFile(String path) {
        if (path == null)
            return false;

        File file = new File(path);
        if (file.exists() && file.isFile()) {
            return file.delete();
        }
        // Returns true when there is nothing to delete, including when the path names a directory;
        // false only for a null path or a failed delete.
        return true;
    }

    // 删除目录及目录下的所有文件
    public static boolean deleteDirectory(File dir) {
        clearDirectory(dir);
        // The result reflects only the final delete, so it is false if any child could not be
        // removed.
        return dir.delete();
    }

    public static boolean deleteFD(File f) {
        if (!f.exists())
            return false;
        // Returns false for a missing path, otherwise the result of removing the file or the whole
        // tree.
        return f.isDirectory() ? deleteDirectory(f) : f.delete();
    }

    public static boolean deleteFD(String filePath) {
        if (TextUtils.isEmpty(filePath))
            return false;
        return deleteFD(new File(filePath));
    }

    public static File getDirectory(File parent, String name) {
        File file = new File(parent, name);
        // Returns an existing directory as is; null only when the path is not a directory and
        // mkdirs cannot create it.
        if (!file.isDirectory() && !file.mkdirs())
            return null;
        return file;
    }

    public static boolean makeFile(String filePath) {
        File file = new File(filePath);
        try {
            // createNewFile returns false when the file already exists, so false does not always
            // mean an error.
            return file.createNewFile();
        } catch (IOException e) {
            Log.e(TAG, "error making file", e);
            return false;
        }
    }

    /**
     * On failure, walks upward from dir removing regular files that sit where directories are
     * needed. The walk stops at the first existing directory, then creation is retried once.
     */
    public static boolean makeDirectory(File dir) {
        if (!dir.mkdirs()) {
            // 删除路径上挡住目录创建的普通文件，然后重试
            File f = dir;
            while (f != null && !f.isDirectory()) {
                // Deleting a path that does not exist just returns false, so the walk passes over
                // missing levels until it reaches an existing directory or runs out of parents.
                f.delete();
                f = f.getParentFile();
            }
            return dir.mkdirs();
        }

        return true;
    }

    public static FileOutputStream openFileOuputStream(File file) throws FileNotFoundException {
        FileOutputStream os;
        try {
            os = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            // A directory at the target path is removed recursively; otherwise the parent chain is
            // created. A second FileNotFoundException from either retry reaches the caller.
            if (file.isDirectory()) {
                deleteDirectory(file);
                os = new FileOutputStream(file);
            } else {
                File dir = file.getParentFile();
                if (dir != null)
                    makeDirectory(dir);
                os = new FileOutputStream(file);
            }
        }
        return os;
    }

    public static byte[] readData(File file) {
        long length = file.length();
        // The byte array is indexed by int, so files longer than Integer.MAX_VALUE bytes are
        // rejected before any read.
        if (length > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("file too large: " + file + " size " + length);
        }
        byte[] data = null;
        FileInputStream fis;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return data;
        }
        // Returns null unless exactly file.length() bytes were read; errors while closing are
        // ignored.
        data = readData(fis, (int) length);
        try {
            fis.close();
        } catch (IOException e) {
        }
        return data;
    }

    public static String readString(File file) {
        String string = null;
        byte[] data = readData(file);
        if (data != null) {
            try {
                // Null is returned when the file could not be read in full.
                string = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
        }
        return string;
    }

    public static byte[] readData(InputStream is, int length) {
        byte[] data = new byte[length];
        int pos = 0;
        // A single read may return fewer bytes than asked, so the loop keeps filling from pos;
        // with length 10, reads of 6 and 4 fill the array, while 6 followed by end of stream
        // leaves pos at 6 and returns null. A length of 0 returns an empty array without reading,
        // and the stream is never closed here.
        while (pos < data.length) {
            try {
                int amount = is.read(data, pos, data.length - pos);
                if (amount == -1)
                    break;
                pos += amount;
            } catch (IOException e) {
                break;
            }
        }

        if (pos != data.length)
            return null;

        return data;
    }

    public static File getVideoPath(Context ctx) {
        // Resolves to the same Movies directory as getResourcesGuidePath.
        File root = ctx.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (null != root && root.exists()) {
            return root;
        }else {
            return null;
        }
    }

    public static boolean copy(InputStream in, Writer out) {
        return copy(in, out, Charset.forName("UTF-8"));
    }

    public static boolean copy(InputStream in, Writer out, Charset charset) {
        boolean success;
        InputStreamReader r = new InputStreamReader(in, charset);
        char[] buf = new char[1024];
        try {
            for (; ; ) {
                // Reading stops at end of stream (true) or at the first IOException (false); the
                // reader, and through it the input stream, is closed afterwards, but out is left
                // open and unflushed.
                int n = r.read(buf);
                if (n == -1) {
                    success = true;
                    break;
                }
                out.write(buf, 0, n);
            }
        } catch (IOException unused) {
            success = false;
        }
        try {
            r.close();
        } catch (IOException unused) {
        }
        return success;
    }

    public static boolean copyDirectiory(Context mContext, String oldPath, String newPath) {
        boolean isCopy;
        InputStream in = null;
        OutputStream out = null;
        File d = new File(newPath);
        if (!d.exists()) {
            if (!d.mkdirs()) {
                Log.e(TAG, "mkdirs failed");
                return false;
            } else {
                isCopy = true;
            }
        } else {
            isCopy = true;
        }
        try {
            String fileNames[] = mContext.getAssets().list(oldPath);
            // Only the direct entries of the asset folder are copied, flat into newPath.
            for (int i = 0; i < fileNames.length; i++) {
                //assets底下的目录
                File file = new File(newPath, fileNames[i]);
                // Files already present at the destination are never overwritten; the first
                // IOException stops the remaining entries and the method returns false.
                if (!file.exists()) {
                    in = mContext.getAssets().open(oldPath + "/" + fileNames[i]);
                    out = new FileOutputStream(file);
                    copyStream(in, out);
                    out.flush();
                    in.close();
                    out.close();
                }
            }
        } catch (IOException e) {
            isCopy = false;
            Log.e(TAG, "Failed to copy asset file: ", e);
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
        return isCopy;
    }

    /**
     * 把assets中的文件拷贝到指定目录中
     *
     * @param oldPath 原路径
     * @param newPath 新的文件路径
     * @return 是否拷贝成功
     */
    public static boolean copyAssets(Context mContext, String oldPath, String newPath) {
        InputStream in = null;
        OutputStream out = null;
        boolean isCopy;
        File d = new File(newPath);
        if (!d.exists()) {
            if (d.mkdirs()) {
                isCopy = true;
            } else {
                isCopy = false;
                Log.e(TAG, "mkdirs failed");
            }
        } else {
            isCopy = true;
        }
        if (!isCopy)
            return false;
        try {
            File file;
            // Only the last path segment becomes the file name, so asset "music/a.mp3" is written
            // to newPath/a.mp3, replacing any existing file.
            if (oldPath.indexOf("/") != -1) {
                file = new File(newPath, oldPath.substring(oldPath.lastIndexOf("/") + 1));
            } else {
                file = new File(newPath, oldPath);
            }
            in = mContext.getAssets().open(oldPath);
            out = new FileOutputStream(file);
            copyStream(in, out);
            out.flush();
        } catch (IOException e) {
            isCopy = false;
            Log.e(TAG, "Failed to copy asset file: " + oldPath, e);
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
        return isCopy;
    }

    public static boolean copyDirectioryToDir(Context mContext, String oldPath, String newPath) {
        boolean isCopy = false;
        InputStream in = null;
        OutputStream out = null;
        File d = new File(newPath);
        if (!d.exists()) {
            if (!d.mkdirs()) {
                Log.e(TAG, "mkdirs failed");
                return false;
            } else {
                // Only when newPath is freshly created, a ".nomedia" entry is added to it, made
                // with mkdirs and so created as a directory.
                File nomedia = new File(d, ".nomedia");
                if (!nomedia.exists()) {
                    nomedia.mkdirs();
                }
            }
        }
        String fileNames[] = new String[0];
        try {
            fileNames = mContext.getAssets().list(oldPath);
            // Top-level entries are handled from last to first, and the "shop_music_00_yy" entry
            // is skipped.
            for (int i = fileNames.length - 1; i >= 0; i--) {
                if ("shop_music_00_yy".equals(fileNames[i])) continue;
                File levelDir = new File(newPath, PREFIX + "_" + fileNames[i]);
                // Any earlier copy of the folder is deleted first, so its contents are fully
                // replaced rather than merged.
                if (levelDir.exists()) {
                    deleteFiles(levelDir);
                }
                boolean mkdir = levelDir.mkdir();
                // If the folder cannot be created its files are skipped without an error, and
                // isCopy can still end up true.
                if (mkdir) {
                    String levelFolders[] = mContext.getAssets().list(oldPath + "/" + fileNames[i]);
                    for (int j = 0; j < levelFolders.length; j++) {
                        in = mContext.getAssets().open(oldPath + "/" + fileNames[i] + "/" + levelFolders[j]);
                        File file = new File(levelDir, levelFolders[j]);
                        out = new FileOutputStream(file);
                        copyStream(in, out);
                        out.flush();
                        // Streams are closed after each file; the finally block covers a stream
                        // left open by an exception mid-copy.
                        closeQuietly(in);
                        closeQuietly(out);
                    }
                }
            }
            isCopy = true;
        } catch (IOException e) {
            isCopy = false;
            Log.e(TAG, "Failed to copy asset file: ", e);
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
        return isCopy;
    }

    public static File[] sortDirFromTime() {
        File mFileFrom = null;
        String MusicPath = Environment.getExternalStorageDirectory() + File.separator + "qupai/Shop_Music/";
        File file = new File(MusicPath);
        // Returns null when the folder is missing, unreadable or empty.
        File files[] = file.listFiles();
        if (files == null || files.length < 1) {
            return null;
        }
        //按时间排序
        for (int k = 0; k < files.length; k++) {
            // Each outer pass moves the newest remaining file into position k, so the array ends
            // up ordered newest first.
            for (int j = files.length - 1; j > k; j--) {
                if (files[k].lastModified() < files[j].lastModified()) {
                    File tmp = files[k];
                    files[k] = files[j];
                    files[j] = tmp;
                }
            }
        }
        //查找shop_music_00_yy，找不到时取最后一个位置
        int k = files.length - 1;
        mFileFrom = files[k];
        // Example: sorted [C, B, A] with B named "shop_music_00_yy" gives k = 1; shifting gives
        // [C, C, A], and placing B first yields [B, C, A]. Without that name, the oldest file (the
        // last one) moves to the front.
        for (int j = 0; j < files.length; j++) {
            if (files[j].getName().equals("shop_music_00_yy")) {
                mFileFrom = files[j];
                k = j;
                break;
            }
        }
        //把第0到k-1个依次后移一位，空出第0个位置
        for (int q = k; q > 0; q--) {
            files[q] = files[q - 1];
        }
        //第一个给原始音乐
        files[0] = mFileFrom;

        return files;
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        int read;
        // Copies in 16 KB chunks until end of stream; neither stream is flushed or closed here,
        // which callers handle.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * 将文件拷贝到指定路径
     *
     * @param filename 源文件路径
     * @param path 目标文件路径
     */
    public static boolean copyFile(String filename, String path) {
        InputStream in = null;
        OutputStream out = null;
        boolean isCopy;
        try {
            File inFile = new File(filename);
            in = new FileInputStream(inFile);
            File newFile = new File(path);
            File parentFile = newFile.getParentFile();
            // The result of mkdirs is not checked; if the parent still does not exist, opening the
            // output throws and the method returns false.
            if (parentFile != null) {
                if (!parentFile.exists()) {
                    parentFile.mkdirs();
                }
            }
            out = new FileOutputStream(newFile);
            FileUtils.copyStream(in, out);
            out.flush();
            isCopy = true;
        } catch (IOException e) {
            // Any IOException, including a missing source file, is logged and turns into false; an
            // existing target is overwritten.
            Log.e(TAG, "Failed to copy asset file: " + filename, e);
            isCopy = false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
        return isCopy;
    }


    private static void closeQuietly(Closeable stream) {
        if (stream != null) {
            // Close errors are swallowed, so this suits cleanup in finally blocks; null is
            // ignored.
            try {
                stream.close();
            } catch (IOException unused) {
            }
        }
    }

    public static void scanFile(Context context, File file) {
        // Asks the system media scanner, by broadcast, to index the file; returns without waiting
        // for the scan.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }

    public static void asyncBatchDelete(File... files) {
        // Returns at once; deletion runs on an AsyncTask thread with plain File.delete, so
        // failures are not reported and non-empty directories stay.
        new AsyncTask<File, Void, Void>() {
            @Override
            protected Void doInBackground(File... params) {
                for (File file : params) {
                    file.delete();
                }
                return null;
            }
        }.execute(files);
    }

    public static void asyncBatchDelete(String... paths) {
        File[] files = new File[paths.length];
        for (int i = 0; i < files.length; i++) {
            files[i] = new File(paths[i]);
        }
        asyncBatchDelete(files);
    }

    public static FilenameFilter newPrefixFilenameFilter(final String prefix) {
        return new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Matching is a case-sensitive prefix test on the bare file name; the directory
                // argument is not used.
                return filename.startsWith(prefix);
            }
        };
    }

    public static String getVideoVid(String key) {
        if (!TextUtils.isEmpty(key)) {
            int posExt = key.lastIndexOf(".");
            int posStart = key.lastIndexOf("/") + 1;
            // For "a/b/clip.mp4", posStart is 4 and posExt is 8, giving "clip"; with no slash
            // posStart is 0. A key without a dot, or whose last dot comes before the last slash
            // such as "dir.v/clip", returns null.
            if (posStart >= 0 && posExt < key.length() && posExt > posStart) {
                return key.substring(posStart, posExt);
            }
        }

        return null;
    }

}
