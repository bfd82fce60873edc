/*
 * A process-wide singleton keeps decoded bitmaps in an LruCache sized in kilobytes. It also writes
 * each added bitmap to disk as a PNG named by the SHA-1 hex of its key. A read that misses memory
 * decodes the file and puts the result back into memory. A write goes to both layers, with the
 * disk step under the instance lock, which clearAllCaches also takes so a wipe and a file write do
 * not interleave.
 */
package com.ralmetec.dailycuriosity.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * Bitmaps by key: a memory cache of an eighth of the heap, backed by PNG files in the app's cache
 * directory, so an image loaded once is found again after the process restarts.
 */
public class BitmapCache {
    public static final String TAG = BitmapCache.class.getSimpleName();

    private static final String DISK_CACHE_DIR = "bitmaps";

    private static BitmapCache instance;

    private final LruCache<String, Bitmap> memoryCache;
    private final File diskCacheDir;

    public static synchronized BitmapCache getInstance(Context context) {
        if (instance == null) {
            instance = new BitmapCache(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Empties both caches.
     */
    public static void clearCache(Context context) {
        getInstance(context).clearAllCaches();
    }

    private BitmapCache(Context context) {
        // The budget is in KB: with a 256 MB heap, maxKb is 262144 and the cache holds up to 32768
        // KB, that is 32 MB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
        memoryCache = new LruCache<String, Bitmap>(maxKb / 8) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Counted in KB to match the budget: a 1000x1000 ARGB_8888 bitmap has 4,000,000
                // bytes and counts as 3906.
                return bitmap.getByteCount() / 1024;
            }
        };
        diskCacheDir = new File(context.getCacheDir(), DISK_CACHE_DIR);
    }

    /**
     * The memory copy, else the disk copy (which goes back into memory), else null.
     */
    public Bitmap getBitmap(String key) {
        if (key == null) {
            return null;
        }
        Bitmap bitmap = memoryCache.get(key);
        if (bitmap != null) {
            return bitmap;
        }
        File file = fileFor(key);
        if (file.exists()) {
            // A file that fails to decode gives null and stays on disk.
            bitmap = BitmapFactory.decodeFile(file.getPath());
            if (bitmap != null) {
                memoryCache.put(key, bitmap);
            }
        }
        return bitmap;
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }
        memoryCache.put(key, bitmap);
        synchronized (this) {
            // If the directory cannot be created, the disk write is skipped and the bitmap lives
            // in memory only.
            if (!diskCacheDir.exists() && !diskCacheDir.mkdirs()) {
                return;
            }
            try (OutputStream out = new FileOutputStream(fileFor(key))) {
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                Log.e(TAG, "addBitmapToCache: " + key, e);
            }
        }
    }

    public void clearMemoryCache() {
        memoryCache.evictAll();
    }

    public synchronized void clearAllCaches() {
        clearMemoryCache();
        // listFiles returns null while the directory does not exist yet; the directory itself is
        // kept.
        File[] files = diskCacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private File fileFor(String key) {
        // keys are urls or prefixed names: their SHA-1 makes a safe file name
        StringBuilder name = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes("UTF-8"))) {
                name.append(String.format("%02x", b));
            }
        } catch (Exception e) {
            // If SHA-1 or UTF-8 is unavailable, the name falls back to the hex of key.hashCode().
            name.append(Integer.toHexString(key.hashCode()));
        }
        // A 20-byte SHA-1 digest gives a 40-character hex name, plus ".png".
        return new File(diskCacheDir, name + ".png");
    }
}
