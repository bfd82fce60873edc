/*
 * Holds decoded bitmaps by key in an access-ordered map and counts their total size in bytes. Once
 * that total passes a quarter of the VM's maximum heap, the least recently used entries are
 * evicted.
 */
package net.sydalor.sdk;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

class MemoryCache {
    private long currentSize = 0;
    private long maxSize = 1000000;
    /**
     * The access-order flag (true) moves an entry to the tail on each get, so iteration starts at
     * the least recently used entry.
     */
    private Map<String, Bitmap> bitmapMap = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));

    MemoryCache() {
        setMaxSize(Runtime.getRuntime().maxMemory() / 4);
    }

    private void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
    }

    Bitmap get(String id) {
        try {
            if (!bitmapMap.containsKey(id))
                return null;
            return bitmapMap.get(id);
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * When a key is replaced, the old bitmap's size is subtracted first so it is not counted
     * twice.
     */
    void put(String id, Bitmap bitmap) {
        try {
            if (bitmapMap.containsKey(id))
                currentSize -= sizeOf(bitmapMap.get(id));
            bitmapMap.put(id, bitmap);
            currentSize += sizeOf(bitmap);
            trimToSize();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Example: with a limit of 100 and entries of 40, 40 and 40 (oldest first), the total is 120;
     * removing the oldest leaves 80, and the loop stops.
     */
    private void trimToSize() {
        if (currentSize > maxSize) {
            Iterator<Map.Entry<String, Bitmap>> iter = bitmapMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Bitmap> entry = iter.next();
                currentSize -= sizeOf(entry.getValue());
                iter.remove();
                if (currentSize <= maxSize)
                    break;
            }
        }
    }

    void clear() {
        try {
            bitmapMap.clear();
            currentSize = 0;
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Bytes per row times height gives the pixel buffer size; a null bitmap counts as 0.
     */
    private long sizeOf(Bitmap bitmap) {
        if (bitmap == null) {
            return 0;
        }
        return bitmap.getRowBytes() * bitmap.getHeight();
    }
}
