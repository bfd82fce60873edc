/*
 * Picks a directory for cached files. It prefers the app's external Downloads files directory,
 * then its external cache directory, then a path built under external storage's Android/data
 * folder for the application id. getFileInCacheDir uses the internal cache directory instead when
 * external storage is both unmounted and removable.
 */
package com.ralmetec.dailycuriosity.util;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import com.ralmetec.dailycuriosity.AppConfig;

import java.io.File;

public class StorageUtils {
    public static final String EMPTY = "";
    private static final String downloadDirName = Environment.DIRECTORY_DOWNLOADS;

    private static boolean isExternalStorageRemovable() {
        return Environment.isExternalStorageRemovable();
    }

    private static boolean hasDownloadDirFiles(final Context context, final String type) {
        // ContextCompat returns one entry per storage volume, and the first entry is the primary
        // volume.
        File[] dirs = ContextCompat.getExternalFilesDirs(context, type);
        return (dirs != null && dirs.length > 0);
    }

    private static boolean hasExternalCacheDirs(final Context context) {
        File[] dirs = ContextCompat.getExternalCacheDirs(context);
        return (dirs != null && dirs.length > 0);
    }

    public static File getCacheDir(final Context context) {
        if (hasDownloadDirFiles(context, downloadDirName)) {
            return ContextCompat.getExternalFilesDirs(context, downloadDirName)[0];
        } else if (hasExternalCacheDirs(context)) {
            return ContextCompat.getExternalCacheDirs(context)[0];
        }
        return getExternalFile("/cache/");
    }

    public static File getFileInCacheDir(final Context context, final String filename) {
        String cachePath;

        // Both conditions must hold. Unmounted storage that is not removable still goes through
        // getCacheDir.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
                isExternalStorageRemovable()) {
            cachePath = context.getCacheDir().getPath();
        } else {
            cachePath = getCacheDir(context).getPath();
        }

        // Example: filename "a.jpg" gives the chosen cache path followed by the separator and
        // "a.jpg".
        return new File(cachePath + File.separator + filename);
    }

    public static File getExternalFile(String dirName) {
        // dirName is appended as is, so it should start and end with a separator; "/cache/" gives
        // root + "/Android/data/" + application id + "/cache/".
        String folders = "/Android/data/" + AppConfig.applicationId + dirName;
        File root = (Environment.getExternalStorageDirectory() != null) ?
                Environment.getExternalStorageDirectory() : Environment.getDownloadCacheDirectory();
        return new File(root.getPath() + folders);
    }
}
