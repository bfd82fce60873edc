/*
 * Downloads images with a shared OkHttp client, decodes them with BitmapFactory using a chosen
 * density, sample size and pixel config, and stores the results in BitmapCache under string keys.
 * LoadImageTask does this on an AsyncTask: it looks up the cache key passed as its second
 * argument, and on a miss it picks decode settings from targetSize, downloads, runs its
 * processors, queues a cache write on BackgroundExecutor, pads the elapsed time to a minimum delay
 * and sets the bitmap on a weakly held ImageView. loadCachedWithKey follows the same
 * cache-then-download path but blocks the calling thread. The key helpers build the "type-id"
 * strings used as cache names.
 */
package com.ralmetec.dailycuriosity.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.HttpClientFactory;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ImageLoader {

    public static final String LOG_TAG = "q";
    /**
     * Evaluates to 4*8*1024 = 32768 bytes on low-memory devices and 8*8*1024 = 65536 otherwise; it
     * is the buffer size used by decodeStream.
     */
    public static final int BUFFER_SIZE = (AppConfig.LOW_MEMORY ? 4 : 8) * 8 * 1024;
    /**
     * RGB_565 stores 2 bytes per pixel against 4 for ARGB_8888; this is the default config for
     * loadCached and the shorter decodeStream overloads.
     */
    public static final Bitmap.Config CONFIG = AppConfig.LOW_MEMORY ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;

    /**
     * Created once when the class loads and shared by every call to download.
     */
    private static final OkHttpClient HTTP_CLIENT = HttpClientFactory.getInstance().createRetryClient();

    /**
     * For example, ("image", "42") gives "image-42".
     */
    public static String joinKey(String dataType, String resourceId){
        return dataType + "-" + resourceId;
    }

    public static String keyFor(String dataType, ContentApi resource){
        return joinKey(dataType, resource.getId());
    }

    /**
     * With SL0_PREFIX_ENABLED, ("image", "42") gives "sl0-image-42"; otherwise the result equals
     * joinKey.
     */
    public static String prefixedKey(String dataType, String resourceId){
        return (AppConfig.SL0_PREFIX_ENABLED ? "sl0-" : "") + joinKey(dataType, resourceId);
    }

    public static String prefixedKeyFor(String dataType, ContentApi resource){
        return prefixedKey(dataType, resource.getId());
    }

    /**
     * Executed with args[0] as the image source URL and an optional args[1] as the cache key;
     * without a key the cache is neither read nor written.
     */
    public static class LoadImageTask extends AsyncTask<String, Void, Bitmap> {

        public interface OnBitmapLoadedListener {
            void onBitmapLoaded(ImageView imageView, Bitmap bitmap);
        }

        public interface BitmapProcessor {
            Bitmap process(Bitmap src, boolean fromCache);
        }

        private String url;
        private List<BitmapProcessor> processors = new ArrayList<>();
        private final int targetSize;
        /**
         * Held weakly so that a pending download does not keep the view reachable; it may be null
         * by the time the result arrives.
         */
        private final WeakReference<ImageView> imageViewRef;
        private long minDelay;
        private long startTime;
        private int scaleOffset;
        private final Context context;
        private OnBitmapLoadedListener listener;

        /**
         * Defaults minDelay to 100 ms; targetSize picks the decode settings in doInBackground.
         */
        public LoadImageTask(Context context, ImageView imageView, int targetSize) {
            this.imageViewRef = new WeakReference<>(imageView);
            this.context = context;
            this.targetSize = targetSize;
            this.minDelay = 100;
            this.scaleOffset = -4;
        }

        public LoadImageTask(Context context, ImageView img) {
            // targetSize 2 means density 320 (160 on low memory) with RGB_565.
            this(context, img, 2);
        }

        public String getUrl() {
            return url;
        }

        public void setMinDelay(long minDelay) {
            this.minDelay = minDelay;
        }

        public void setScaleOffset(int scaleOffset) {
            this.scaleOffset = scaleOffset;
        }

        public void setListener(OnBitmapLoadedListener listener) {
            this.listener = listener;
        }

        private String trimKey(String str) {
            // A key longer than 64 characters keeps only its first 64, and the entry is both
            // looked up and stored under that trimmed form.
            if (str.length() > 64)
                return str.substring(0, 64);
            return str;
        }

        @Override
        protected Bitmap doInBackground(String... args) {
            startTime = System.currentTimeMillis();
            // String.valueOf turns a null argument into the string "null" rather than throwing.
            String src = String.valueOf(args[0]);
            // The url field holds the cache key, not the download source, and getUrl returns it
            // only after this point has run.
            url = args.length > 1 ? String.valueOf(args[1]) : null;

            if(url != null) {
                url = trimKey(url);
                Bitmap cached = BitmapCache.getInstance(context).getBitmap(url);
                if (cached != null) {
                    Bitmap b = cached;
                    // On a cache hit the processors run with fromCache true; the list is then
                    // cleared so they are not applied again.
                    for (BitmapProcessor r : processors) {
                        b = r.process(b, true);
                    }
                    processors.clear();
                    return ensureMinDelay(b, startTime, minDelay);
                }
            }

            int size;
            int sampleSize = 1;
            Bitmap.Config config;
            // Cases 0, 1 and default decode at density 320 (160 on low memory) in ARGB_8888, and
            // case 1 also sets sample size 2, which halves each dimension. Case 2 uses RGB_565 at
            // the same density, case 4 uses 160 with RGB_565, and 3 or any other value falls to
            // the default.
            switch (targetSize){
                case 0:
                    size = AppConfig.LOW_MEMORY ? 160 : 320;
                    config = Bitmap.Config.ARGB_8888;
                    break;
                case 1:
                    size = AppConfig.LOW_MEMORY ? 160 : 320;
                    sampleSize = 2;
                    config = Bitmap.Config.ARGB_8888;
                    break;
                case 2:
                    size = AppConfig.LOW_MEMORY ? 160 : 320;
                    config = Bitmap.Config.RGB_565;
                    break;
                case 4:
                    size = 160;
                    config = Bitmap.Config.RGB_565;
                    break;
                default:
                    size = AppConfig.LOW_MEMORY ? 160 : 320;
                    config = Bitmap.Config.ARGB_8888;
                    break;
            }

            // download returns null on any exception or on an unsuccessful HTTP response, and
            // processors are then skipped.
            Bitmap result = download(src, size, sampleSize, config);
            if (result != null) {
                for (BitmapProcessor r: processors){
                    result = r.process(result, false);
                }

                // The bitmap is cached after processing, while a later cache hit runs the
                // processors again with fromCache true.
                final Bitmap loaded = result;
                if (url != null) {
                    BackgroundExecutor.getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            // Checked when the runnable runs, not when it is queued, so a task
                            // cancelled in between stores nothing.
                            if (!isCancelled()) {
                                BitmapCache.getInstance(context).addBitmapToCache(url, loaded);
                            }
                        }
                    });
                }
            }

            processors.clear();

            // Even a null result waits out minDelay.
            return ensureMinDelay(result, startTime, minDelay);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            deliverBitmap(result);
        }

        protected void deliverBitmap(Bitmap result) {
            // The view is set only when a bitmap exists, the task is not cancelled and the view is
            // still reachable, but the listener is called in every case, possibly with a null view
            // or a null bitmap.
            ImageView imageView = imageViewRef.get();
            if (result != null && !isCancelled() && imageView != null) {
                imageView.setImageBitmap(result);
            }
            if(listener != null)
                listener.onBitmapLoaded(imageView, result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Clears any image on the view and drops the reference to it.
            ImageView imageView = imageViewRef.get();
            if (imageView != null) {
                imageView.setImageBitmap(null);
                imageViewRef.clear();
            }
        }
    }

    private static Bitmap waitMinimumDelay(Bitmap result, long startTime){
        // Uses a fixed 100 ms floor for the static loaders.
        return ensureMinDelay(result, startTime, 100);
    }

    /**
     * Returns result unchanged, null included. Under minDelay ms it sleeps for the rest of
     * minDelay.
     */
    private static Bitmap ensureMinDelay(Bitmap result, long startTime, long minDelay){
        long currentTime = System.currentTimeMillis();
        long delta = currentTime - startTime;
        // A negative delta, such as after a clock change, skips the sleep. Example: minDelay 100
        // with 30 ms elapsed sleeps for 70 ms. An interrupt restores the thread's interrupt flag
        // instead of being swallowed.
        if (delta >= 0 && delta < minDelay){
            try {
                Thread.sleep(minDelay - delta);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        return result;
    }

    public static Bitmap loadCached(String src, int size, int sampleSize, String cacheName, Context ctx) {
        return loadCachedWithKey(src, size, sampleSize, CONFIG, cacheName, ctx);
    }

    /**
     * Runs the network request on the calling thread; a null cacheName bypasses both the cache
     * read and the cache write.
     */
    public static Bitmap loadCachedWithKey(final String src, int size, int sampleSize, Bitmap.Config config, final String cacheName, final Context ctx) {
        long startTime = System.currentTimeMillis();
        if (cacheName != null) {
            Bitmap cached = BitmapCache.getInstance(ctx).getBitmap(cacheName);
            if (cached != null) {
                return waitMinimumDelay(cached, startTime);
            }
        }

        final Bitmap result = download(src, size, sampleSize, config);
        if (result != null && cacheName != null) {
            // Unlike LoadImageTask, this write has no cancellation check.
            BackgroundExecutor.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    BitmapCache.getInstance(ctx).addBitmapToCache(cacheName, result);
                }
            });
        }

        return waitMinimumDelay(result, startTime);
    }

    public static Bitmap download(String src, int size, int sampleSize, Bitmap.Config config){
        Bitmap result = null;
        try {
            Request req = new Request.Builder().get().url(src).build();
            Response response = HTTP_CLIENT.newCall(req).execute();
            // On success the body stream is handed to decodeStream, which closes it; otherwise the
            // body is closed here.
            if (response.isSuccessful())
                result = decodeStream(response.body().byteStream(), size, sampleSize, config);
            else
                response.body().close();
        } catch (Exception ex) {
            // Any failure, including a malformed URL or an I/O error, is logged and yields null.
            Log.e(LOG_TAG, "downloadImageFromURL", ex);
        }

        return result;
    }

    public static Bitmap decodeStream(InputStream is){
        // The overload chain fills in defaults: size 120, sample size 1, then CONFIG.
        return decodeStream(is, 120);
    }

    public static Bitmap decodeStream(InputStream is, int size){
        return decodeStream(is, size, 1);
    }

    public static Bitmap decodeStream(InputStream is, int size, int sampleSize){
        return ImageLoader.decodeStream(is, size, sampleSize, ImageLoader.CONFIG);
    }

    public static Bitmap decodeStream(InputStream is, int size, int sampleSize, Bitmap.Config config){
        BufferedInputStream bis = null;
        Bitmap bitmap = null;
        try {
            bis = new BufferedInputStream(is, ImageLoader.BUFFER_SIZE);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = config;
            options.inSampleSize = sampleSize;
            // With inScaled false BitmapFactory does not scale the pixels toward inTargetDensity,
            // so only inSampleSize changes the decoded dimensions.
            options.inDensity = 160;
            options.inScreenDensity = size;
            options.inTargetDensity = size;
            options.inScaled = false;

            try {
                bitmap = BitmapFactory.decodeStream(bis, null, options);
            }
            catch (RuntimeException ex) {
                Log.e(LOG_TAG, "decodeStream", ex);
            }
            catch (OutOfMemoryError ex) {
                Log.e(LOG_TAG, "decodeStream", ex);
            }

        } catch (Exception ex) {
            Log.e(LOG_TAG, "Load meme", ex);
        }
        finally {
            if (bis != null) {
                // Closing the buffered wrapper also closes the HTTP body stream it wraps.
                try { bis.close(); }
                catch (Exception ex) {
                    Log.e(LOG_TAG, "Load meme", ex);
                }
            }
        }

        return bitmap;
    }

    public static Bitmap decodeResource(Context ctx, int res) {
        Resources resources = ctx.getResources();
        try {
            // A RuntimeException is logged and gives null.
            return BitmapFactory.decodeResource(resources, res);
        }
        catch (RuntimeException ex) {
            Log.e(LOG_TAG, "decodeBitmapFromResource", ex);
            return null;
        }
    }
}
