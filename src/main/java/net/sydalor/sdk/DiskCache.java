/*
 * Maps string keys to files in the app's cache directory, named by key hash.
 */
package net.sydalor.sdk;

import android.content.Context;

import java.io.File;

class DiskCache {

    private File cacheDir;

    DiskCache(Context context) {
        cacheDir = context.getCacheDir();
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    /**
     * Equal keys always give the same file, and keys whose hashes have equal absolute values share
     * one file.
     */
    File cacheFile(String key) {
        int hash = key.hashCode();
        return new File(cacheDir, String.valueOf(Math.abs(hash)));
    }
}
