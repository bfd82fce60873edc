/*
 * Loads images from URLs into views through three tiers: an in-memory bitmap cache, one file per
 * URL in the disk cache, then an HTTP download. display records the latest URL for each view and
 * serves memory hits at once; otherwise it queues a DownloadTask on a five-thread pool. That task
 * reuses or downloads the disk file, decodes a downsampled bitmap, stores it in memory and posts a
 * DisplayTask to the handler. Before each step the view's latest URL is compared with the request,
 * so a reused view does not show an older image.
 */
package net.sydalor.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class ImageLoader {
    private MemoryCache memoryCache = new MemoryCache();
    private DiskCache diskCache;
    /**
     * Weak keys let views be garbage-collected. Each value is the latest URL asked for that view,
     * and isStale compares against it.
     */
    private Map<View, String> viewUrls = Collections.synchronizedMap(new WeakHashMap<View, String>());
    private ExecutorService executor;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the loader, so the
     * loader should be built on the main thread for DisplayTask to touch views.
     */
    private Handler mainHandler = new Handler();

    ImageLoader(Context context) {
        diskCache = new DiskCache(context);
        executor = Executors.newFixedThreadPool(5);
    }

    /**
     * A cache hit sets the bitmap directly, so this must run on the main thread. Recording the URL
     * first makes any pending request for the same view stale.
     */
    void display(String url, ImageView imageView) {
        viewUrls.put(imageView, url);
        Bitmap cached = memoryCache.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
        } else {
            submitDownload(url, imageView);
        }
    }

    private void submitDownload(String url, View view) {
        executor.submit(new DownloadTask(new ImageRequest(url, view)));
    }

    /**
     * Returns null on any failure. An existing file is reused only if it decodes; otherwise it is
     * overwritten by a new download.
     */
    private Bitmap downloadBitmap(View view, String imageUrl) {
        File file = diskCache.cacheFile(imageUrl);
        try {
            if (file.exists()) {
                Bitmap b = decodeSampled(view, file);
                if (b != null) {
                    // use cached file
                    return b;
                }
            }

            final URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);

            // Opening the stream creates or truncates the cache file before the response code is
            // known.
            OutputStream os = new FileOutputStream(file);
            try {
                int responseCode = connection.getResponseCode();
                // only proceed if HTTP_OK.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // copyStream throws on a read error; the outer catch then deletes the partial
                    // file.
                    copyStream(connection.getInputStream(), os);
                    os.close();
                    return decodeSampled(view, file);
                } else {
                    AdSdk.log("could not download image: " + responseCode);
                    os.close();
                    connection.disconnect();
                    return null;
                }
            } finally {
                // The finally block closes the file again and disconnects on every path, including
                // after a successful decode.
                os.close();
                connection.disconnect();
            }

        } catch (Throwable ex) {
            if (AdConfig.getInstance().isDebug()) {
                ex.printStackTrace();
            }
            // On OutOfMemoryError all cached bitmaps are dropped to free heap.
            if (ex instanceof OutOfMemoryError) {
                memoryCache.clear();
            }
            // Deleting the file keeps a partial or undecodable download from being taken as cached
            // next time.
            file.delete();
            return null;
        }
    }

    /**
     * Makes two passes over the file: the first reads only the dimensions, the second decodes with
     * a power-of-two sample size.
     */
    private Bitmap decodeSampled(View view, File file) {
        try {
            // decode image size
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            FileInputStream fs = new FileInputStream(file);
            BitmapFactory.decodeStream(fs, null, options);
            fs.close();
            // A zero or negative dimension means the file is not a decodable image.
            if (options.outWidth <= 0 || options.outHeight <= 0)
                return null;

            // decode with inSampleSize
            int scale = 1;
            // An unmeasured view (height 0) uses the image's own height as the target, which keeps
            // scale at 1.
            int height = view.getHeight() == 0 ? options.outHeight : view.getHeight();
            int width = options.outWidth;
            int heightTemp = options.outHeight;
            // Halves while both halved dimensions stay at or above the target height. For a
            // 2000x1600 image and a target height of 300, it passes 1000x800 (scale 2) and 500x400
            // (scale 4), then stops at 250, so scale is 4.
            while (true) {
                if (width / 2 < height || heightTemp / 2 < height)
                    break;
                width /= 2;
                heightTemp /= 2;
                scale *= 2;
            }

            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = scale;
            fs = new FileInputStream(file);
            Bitmap bitmap = BitmapFactory.decodeStream(fs, null, o);
            fs.close();
            return bitmap;
        } catch (Exception exception) {
            if (AdConfig.getInstance().isDebug()) {
                exception.printStackTrace();
            }
            return null;
        }
    }

    /**
     * A request is stale once its view has been given another URL or has left the weak map.
     */
    private boolean isStale(ImageRequest ir) {
        String tag = viewUrls.get(ir.target);
        return !(tag != null && tag.equals(ir.url));
    }

    /**
     * Copies in 1024-byte chunks until end of stream and leaves closing to the caller.
     */
    private static void copyStream(InputStream is, OutputStream os) {
        int buffer_size = 1024;
        try {
            int len;
            byte[] bytes = new byte[buffer_size];
            while (true) {
                // Read errors are passed on to the caller, so a partial file is not decoded.
                len = is.read(bytes, 0, buffer_size);
                if (len == -1)
                    break;
                os.write(bytes, 0, len);
            }
        } catch (Exception ex) {
            if (AdConfig.getInstance().isDebug()) {
                ex.printStackTrace();
            }
            throw new RuntimeException(ex);
        }
    }

    private class DownloadTask implements Runnable {
        ImageRequest request;

        DownloadTask(ImageRequest ir) {
            request = ir;
        }

        /**
         * Runs on a pool thread. The first check skips the download entirely. The second check,
         * made after caching, skips only the display, so the bitmap still serves later requests.
         */
        @Override
        public void run() {
            try {
                if (isStale(request)) {
                    return;
                }
                Bitmap bitmap = downloadBitmap(request.target, request.url);
                // On a null bitmap nothing is posted, and the view keeps its current content.
                if (bitmap != null) {
                    memoryCache.put(request.url, bitmap);
                    if (isStale(request)) {
                        return;
                    }
                    mainHandler.post(new DisplayTask(bitmap, request));
                    AdSdk.log("loading: " + request.url);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private class DisplayTask implements Runnable {
        Bitmap bitmap;
        ImageRequest request;

        DisplayTask(Bitmap bitmap, ImageRequest request) {
            this.bitmap = bitmap;
            this.request = request;
        }

        /**
         * Runs on the handler's thread and rechecks staleness, since the view may have been
         * rebound while this was queued. An ImageView gets the bitmap as its content; any other
         * view gets it as its background.
         */
        @Override
        public void run() {
            if (isStale(request)) {
                return;
            }
            if (bitmap != null) {
                if (request.target instanceof ImageView) {
                    ((ImageView) request.target).setImageBitmap(bitmap);
                } else {
                    request.target.setBackground(new BitmapDrawable(request.target.getResources(), bitmap));
                }
            } else {
                // A null bitmap falls back to the system default app icon.
                if (request.target instanceof ImageView) {
                    ((ImageView) request.target).setImageResource(android.R.drawable.sym_def_app_icon);
                } else {
                    request.target.setBackgroundResource(android.R.drawable.sym_def_app_icon);
                }
            }
        }


    }

    private class ImageRequest {
        String url;
        View target;

        ImageRequest(String url, View target) {
            this.url = url;
            this.target = target;
        }
    }
}
