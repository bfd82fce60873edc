/*
 * Downloads, decodes, caches and post-processes bitmaps for image views, and adds a few standalone
 * bitmap helpers. Images go from an OkHttp GET into decodeImageFromStream. The sample size, pixel
 * config and density come from the caller or from a BitmapWorkerTask profile. Results are stored
 * in BitmapCache under keys built by getCacheKey or getNetworkCacheKey. BitmapWorkerTask runs this
 * path on a background thread, passes each result through its filters in the order they were
 * added, stores the filtered result and hands it to a weakly held ImageView and an optional
 * listener. Loads are padded by awaitDelay so each takes at least a minimum time, cache hits
 * included.
 */
package com.ralmetec.dailycuriosity.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.HttpClientFactory;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.view.BlurDrawable;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageUtils {

    public static final String TAG = "ImageUtils";

    // Cache key prefix used when the network is slow
    public static final String PREFIX_SLOW_NETWORK = "sl0-";

    // Sample sizes

    public static final int NO_SAMPLE_SIZE = 1;
    /**
     * DEFAULT_SAMPLE_SIZE equals NO_SAMPLE_SIZE, so default decodes keep full resolution. A sample
     * size n divides width and height by n, so PREVIEW_SAMPLE_SIZE turns a 2000x1000 source into
     * 500x250, one sixteenth of the pixels.
     */
    public static final int DEFAULT_SAMPLE_SIZE = 1;
    public static final int PREVIEW_SAMPLE_SIZE = 4;
    public static final int LOW_SAMPLE_SIZE = 2;

    // Default buffer size for image downloads
    public static final int BUFFER_SIZE = 8 * 1024 * (AppConfig.lowMemoryDevice ? 4 : 8);

    // Default bitmap config for images
    public static final Bitmap.Config DEFAULT_BITMAP_CONFIG = AppConfig.lowMemoryDevice ? Bitmap.Config.RGB_565
            : Bitmap.Config.ARGB_8888;

    // Http client for requests
    private static final OkHttpClient httpClient = HttpClientFactory.getInstance().createStaticClient();

    /**
     * Joins prefix and id with a dash, so prefix "thumb" and id "42" give "thumb-42". A null id
     * becomes the text "null" through string concatenation.
     */
    public static String getCacheKey(String prefix, String id) {
        return prefix + "-" + id;
    }

    public static String getCacheKey(String prefix, ContentApi content) {
        return getCacheKey(prefix, content.getId());
    }

    /**
     * When AppConfig.slowNetwork is set, PREFIX_SLOW_NETWORK is put in front, giving
     * "sl0-thumb-42" instead of "thumb-42", so bitmaps fetched in the two network states live
     * under different cache entries.
     */
    public static String getNetworkCacheKey(String prefix, String id) {
        return (AppConfig.slowNetwork ? PREFIX_SLOW_NETWORK : "") + getCacheKey(prefix, id);
    }

    public static String getNetworkCacheKey(String prefix, ContentApi content) {
        return getNetworkCacheKey(prefix, content.getId());
    }

    /**
     * Builds the color from the most frequent red, green and blue values, each counted separately,
     * so the result can be a mix that no pixel actually has. Alpha is dropped and the returned
     * color is opaque. A null bitmap throws NullPointerException.
     */
    public static int getDominantColor(Bitmap bitmap) {
        if (bitmap == null) throw new NullPointerException();

        // Resize the bitmap for better performance
        float scale = 0.1f;
        // Truncating to 10% of each side turns a 1000x500 bitmap into 100x50, which is 5000 pixels
        // to count. A side under 10 pixels truncates to 0, which createScaledBitmap rejects, so
        // both sides must be at least 10 pixels.
        int width = (int) (bitmap.getWidth() * scale);
        int height = (int) (bitmap.getHeight() * scale);
        // The local now points at the scaled copy; the caller's bitmap is left untouched and is
        // not recycled.
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);

        // Compile an array of colors from the bitmap
        int size = bitmap.getWidth() * bitmap.getHeight();
        int[] pixels = new int[size];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        // Separate the colors by RGB (we don't need the alpha)
        List<HashMap<Integer, Integer>> colors = new ArrayList<HashMap<Integer, Integer>>();
        colors.add(new HashMap<Integer, Integer>());
        colors.add(new HashMap<Integer, Integer>());
        colors.add(new HashMap<Integer, Integer>());

        // Count the colors
        for (int pixel : pixels) {
            int red = Color.red(pixel);
            int green = Color.green(pixel);
            int blue = Color.blue(pixel);

            // Each of the three maps counts how often one channel value from 0 to 255 occurs; a
            // missing key means zero so far.
            Integer instances = colors.get(0).get(red);
            colors.get(0).put(red, instances == null ? 1 : instances + 1);

            instances = colors.get(1).get(green);
            colors.get(1).put(green, instances == null ? 1 : instances + 1);

            instances = colors.get(2).get(blue);
            colors.get(2).put(blue, instances == null ? 1 : instances + 1);
        }

        int[] finalColors = new int[3];

        // Find the max instances of each color
        for (int i = 0; i < finalColors.length; i += 1) {
            HashMap<Integer, Integer> map = colors.get(i);

            int maxInstances = 0;
            int finalColor = 0;

            for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
                // The strict comparison keeps the first maximum met, so on a tie the winner
                // depends on HashMap iteration order, not on the channel value.
                if (entry.getValue() > maxInstances) {
                    maxInstances = entry.getValue();
                    finalColor = entry.getKey();
                }
            }

            finalColors[i] = finalColor;
        }

        // Recompile the color now
        return Color.rgb(finalColors[0], finalColors[1], finalColors[2]);
    }

    /**
     * Writes the bitmap as a PNG named name to the cache directory and returns its file uri, or
     * null when it cannot be written.
     */
    public static Uri copyBitmapToUri(Context context, Bitmap bitmap, String name) {
        // An existing cache file with the same name is overwritten.
        File file = new File(context.getCacheDir(), name + ".png");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality argument of 100 is ignored. When compress returns
            // false, the method falls through to return null after the stream is closed.
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                return Uri.fromFile(file);
            }
        } catch (IOException e) {
            Log.e(TAG, "copyBitmapToUri", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "copyBitmapToUri", e);
                }
            }
        }
        return null;
    }

    /**
     * Unlike most helpers here, an IOException from opening or closing the stream reaches the
     * caller. The finally block closes the stream even when decoding throws.
     */
    public static Bitmap getBitmapFromUri(Context context, Uri uri) throws IOException {
        InputStream stream = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(stream);
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * Deletes the file behind a uri made by copyBitmapToUri.
     */
    public static boolean deleteBitmapFromUri(Context context, Uri uri) {
        // Returns false when the uri has no path or the file could not be deleted, for example
        // because it is already gone.
        return uri.getPath() != null && new File(uri.getPath()).delete();
    }

    /**
     * Encodes into memory as PNG; the quality value is ignored for this lossless format.
     */
    public static byte[] compressToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Returns null instead of throwing when decoding raises a RuntimeException, such as
     * Resources.NotFoundException for an unknown id.
     */
    public static Bitmap decodeBitmapFromResource(Context context, int resId) {
        Resources res = context.getResources();

        try {
            return BitmapFactory.decodeResource(res, resId);
        } catch (RuntimeException e) {
            Log.e(TAG, "decodeBitmapFromResource", e);
        }

        return null;
    }

    /**
     * Uses a 100 ms floor, the same default that BitmapWorkerTask starts with in minDownloadDelay.
     */
    private static Bitmap awaitMinimumDelay(Bitmap bitmap, long startTime) {
        return awaitDelay(bitmap, startTime, 100L);
    }

    /**
     * Blocks the calling thread until at least minDelay ms have passed since startTime, then
     * returns the bitmap unchanged, null included. For example, with 30 ms elapsed of 100 it
     * sleeps 70 ms. A negative elapsed time, from the clock moving back, skips the wait. An
     * interrupt ends the sleep early and restores the thread's interrupt flag.
     */
    private static Bitmap awaitDelay(Bitmap bitmap, long startTime, long minDelay) {
        long elapsed = System.currentTimeMillis() - startTime;

        // Wait out the rest if the minimum delay hasn't passed yet
        if (elapsed >= 0 && elapsed < minDelay) {
            try {
                Thread.sleep(minDelay - elapsed);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        return bitmap;
    }

    /**
     * Same as the full overload with DEFAULT_BITMAP_CONFIG, which is RGB_565 on low-memory devices
     * and ARGB_8888 otherwise.
     */
    public static Bitmap downloadImageFromURL(String url, int screenDensity, int sampleSize,
            String cacheKey, final Context context) {
        return downloadImageFromURL(url, screenDensity, sampleSize, DEFAULT_BITMAP_CONFIG, cacheKey, context);
    }

    /**
     * When cacheKey is non-null, checks BitmapCache first and returns a hit without touching the
     * network; otherwise it downloads and stores the result. The key is used as given, with no
     * truncation. Both paths pass through the 100 ms minimum delay and the download blocks, so
     * this must run off the UI thread.
     */
    public static Bitmap downloadImageFromURL(String url, int screenDensity, int sampleSize,
            Bitmap.Config preferredConfig, String cacheKey, final Context context) {
        Bitmap bitmap = null;

        long startTime = System.currentTimeMillis();

        // First try to load the image from the cache
        if (cacheKey != null) {
            bitmap = BitmapCache.getInstance(context).getBitmap(cacheKey);
            if (bitmap != null) {
                return awaitMinimumDelay(bitmap, startTime);
            }
        }

        // Download the image
        bitmap = downloadImageFromURL(url, screenDensity, sampleSize, preferredConfig);

        // Cache the bitmap if there is a cacheKey and the bitmap is not null
        if (bitmap != null && cacheKey != null) {
            // The parameter is not final, so final copies are made for the anonymous Runnable to
            // capture.
            final String finalKey = cacheKey;
            final Bitmap finalBm = bitmap;

            // Don't block the request while the bitmap is being cached
            ThreadUtils.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    BitmapCache.getInstance(context).addBitmapToCache(finalKey, finalBm);
                }
            });
        }

        return awaitMinimumDelay(bitmap, startTime);
    }

    /**
     * Makes a blocking OkHttp call and decodes the body. Any exception is logged and yields null,
     * as does a non-success status.
     */
    public static Bitmap downloadImageFromURL(String url, int screenDensity, int sampleSize,
            Bitmap.Config preferredConfig) {
        Bitmap bitmap = null;

        try {
            Request request = new Request.Builder()
                    .get()
                    .url(url)
                    .build();

            Response response = httpClient.newCall(request).execute();

            // On success, decodeImageFromStream closes the body stream, since closing its buffered
            // wrapper closes the wrapped stream. Otherwise the body is closed here so the
            // connection is released.
            if (response.isSuccessful()) {
                bitmap = decodeImageFromStream(response.body().byteStream(), screenDensity, sampleSize, preferredConfig);
            } else {
                response.body().close();
            }
        } catch (Exception e) {
            Log.e(TAG, "downloadImageFromURL", e);
        }

        return bitmap;
    }

    /**
     * Defaults to a screen density of 120, then through the next overloads to DEFAULT_SAMPLE_SIZE
     * and DEFAULT_BITMAP_CONFIG.
     */
    public static Bitmap decodeImageFromStream(InputStream stream) {
        return decodeImageFromStream(stream, 120);
    }

    public static Bitmap decodeImageFromStream(InputStream stream, int screenDensity) {
        return decodeImageFromStream(stream, screenDensity, DEFAULT_SAMPLE_SIZE);
    }

    public static Bitmap decodeImageFromStream(InputStream stream, int screenDensity, int sampleSize) {
        return decodeImageFromStream(stream, screenDensity, sampleSize, DEFAULT_BITMAP_CONFIG);
    }

    /**
     * Returns null when decoding fails, runs out of memory or the stream cannot be read. It closes
     * the passed stream through its buffered wrapper, so callers must not reuse it.
     */
    public static Bitmap decodeImageFromStream(InputStream stream, int screenDensity, int sampleSize,
            Bitmap.Config preferredConfig) {
        // Wrap the stream in a buffer
        BufferedInputStream bufferedStream = null;
        Bitmap bitmap = null;

        try {
            bufferedStream = new BufferedInputStream(stream, BUFFER_SIZE);

            // Decode the image into a bitmap

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The config is a preference; the decoder may pick another one when the source cannot
            // be decoded into it.
            opts.inPreferredConfig = preferredConfig;
            // Downsample the image by this factor
            opts.inSampleSize = sampleSize;
            // The source image is treated as 160dpi
            opts.inDensity = 160;
            // With inScaled false the decoder does not rescale for density, so pixel size comes
            // only from the source and inSampleSize; the density fields set here do not change it.
            opts.inScreenDensity = screenDensity;
            opts.inTargetDensity = screenDensity;
            // Don't scale
            opts.inScaled = false;

            try {
                // OutOfMemoryError is caught too, so an image too large for the heap gives null
                // instead of ending the thread.
                bitmap = BitmapFactory.decodeStream(bufferedStream, null, opts);
            } catch (RuntimeException e) {
                Log.e(TAG, "decodeStream", e);
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "decodeStream", e);
            }
        } catch (Exception e) {
            Log.e(TAG, "Load meme", e);
        } finally {
            // Closing the buffer also closes the stream it wraps, which for downloads is the HTTP
            // response body.
            if (bufferedStream != null) {
                try {
                    bufferedStream.close();
                } catch (Exception e) {
                    Log.e(TAG, "Load meme", e);
                }
            }
        }

        return bitmap;
    }

    /**
     * Loads one image for an ImageView as an AsyncTask, taking the URL as params[0] and an
     * optional cache key as params[1]. The profile chosen at construction fixes config, density
     * and sample size. Filters run on fresh downloads, the filtered result is what goes into
     * BitmapCache, and onPostExecute shows it and notifies the listener.
     */
    public static class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * Profiles for doInBackground: HI uses ARGB_8888 at density 320, HI_SAMPLED the same with
         * sample size 2, MD uses RGB_565 at 320 and LO uses RGB_565 at 160. MD_ALPHA and any
         * unknown value fall to the default of ARGB_8888 at 320. On low-memory devices every 320
         * becomes 160.
         */
        public static final int HI_PROFILE = 0;
        public static final int HI_SAMPLED_PROFILE = 1;
        public static final int MD_PROFILE = 2;
        public static final int MD_ALPHA_PROFILE = 3;
        public static final int LO_PROFILE = 4;

        /**
         * Held weakly so a pending task does not keep the view, and through it its screen, from
         * being garbage collected; onCancelled clears it.
         */
        private final WeakReference<ImageView> imageViewRef;
        private final Context context;
        private final int profile;
        /**
         * Applied in insertion order, each filter receiving the previous one's output. Add filters
         * before execute, since doInBackground reads the list on a worker thread and clears it
         * when done.
         */
        private List<BitmapWorkerTaskFilter> filters;

        private String cacheKey;
        private OnBitmapWorkerTaskListener listener;
        private long startTime;
        /**
         * Minimum time in ms from the start of doInBackground to its return, passed to awaitDelay;
         * it stays 100 unless changed before execute.
         */
        private long minDownloadDelay;
        private int threadPriority;

        public BitmapWorkerTask(Context context, ImageView imageView) {
            this(context, imageView, MD_PROFILE);
        }

        public BitmapWorkerTask(Context context, ImageView imageView, int profile) {
            this.filters = new ArrayList<BitmapWorkerTaskFilter>();
            this.imageViewRef = new WeakReference<ImageView>(imageView);
            this.context = context;
            this.profile = profile;
            this.minDownloadDelay = 100L;
            this.threadPriority = -4;
        }

        /**
         * Null until doInBackground has read its arguments; after that it holds the truncated key
         * actually used for the cache.
         */
        public String getCacheKey() {
            return cacheKey;
        }

        public void setMinDownloadDelay(long minDownloadDelay) {
            this.minDownloadDelay = minDownloadDelay;
        }

        public void setThreadPriority(int threadPriority) {
            this.threadPriority = threadPriority;
        }

        public void setOnBitmapWorkerTaskListener(OnBitmapWorkerTaskListener listener) {
            this.listener = listener;
        }

        public void addBitmapTaskWorkerFilter(BitmapWorkerTaskFilter filter) {
            this.filters.add(filter);
        }

        /**
         * Keeps at most the first 64 characters, so a 70-character key is cut to 64, and two keys
         * that share those 64 characters share one cache entry.
         */
        private String truncateKey(String key) {
            if (key.length() > 64) {
                return key.substring(0, 64);
            }

            return key;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap;

            startTime = System.currentTimeMillis();

            // String.valueOf turns a null argument into the text "null", so only a missing second
            // argument disables caching; an explicit null becomes the key "null".
            String url = String.valueOf(params[0]);
            cacheKey = params.length > 1 ? String.valueOf(params[1]) : null;

            if (cacheKey != null) {
                cacheKey = truncateKey(cacheKey);

                bitmap = BitmapCache.getInstance(context).getBitmap(cacheKey);
                if (bitmap != null) {
                    // The cache holds the already-filtered bitmap, so filters get cached=true and
                    // most return it unchanged rather than filtering twice.
                    for (BitmapWorkerTaskFilter filter : filters) {
                        bitmap = filter.process(bitmap, true);
                    }

                    filters.clear();

                    return awaitDelay(bitmap, startTime, minDownloadDelay);
                }
            }

            // Starts from density 160 and sample size 1. The switch then sets the config and, for
            // most profiles, density 320, or 160 on low-memory devices.
            int screenDensity = 160;
            int sampleSize = DEFAULT_SAMPLE_SIZE;
            final Bitmap.Config preferredConfig;

            switch (profile) {
                case HI_PROFILE:
                    preferredConfig = Bitmap.Config.ARGB_8888;
                    screenDensity = AppConfig.lowMemoryDevice ? 160 : 320;
                    break;
                case HI_SAMPLED_PROFILE:
                    preferredConfig = Bitmap.Config.ARGB_8888;
                    screenDensity = AppConfig.lowMemoryDevice ? 160 : 320;
                    sampleSize = LOW_SAMPLE_SIZE;
                    break;
                case LO_PROFILE:
                    preferredConfig = Bitmap.Config.RGB_565;
                    break;
                case MD_PROFILE:
                    preferredConfig = Bitmap.Config.RGB_565;
                    screenDensity = AppConfig.lowMemoryDevice ? 160 : 320;
                    break;
                default:
                    preferredConfig = Bitmap.Config.ARGB_8888;
                    screenDensity = AppConfig.lowMemoryDevice ? 160 : 320;
                    break;
            }

            // Calls the uncached download overload so that caching here uses the truncated key and
            // stores the bitmap only after filtering.
            bitmap = downloadImageFromURL(url, screenDensity, sampleSize, preferredConfig);

            // Apply the filters and cache the bitmap if there is a cacheKey and the bitmap is not null
            if (bitmap != null) {
                // Filters may recycle their input and return a new bitmap, so only the returned
                // value is carried forward.
                for (BitmapWorkerTaskFilter filter : filters) {
                    bitmap = filter.process(bitmap, false);
                }

                if (cacheKey != null) {
                    final Bitmap finalBm = bitmap;

                    // Don't block the request while the bitmap is being cached
                    ThreadUtils.getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            // Skips storing when the task was cancelled before the executor
                            // reached this point, so a cancelled load leaves nothing in the cache.
                            if (!isCancelled()) {
                                BitmapCache.getInstance(context).addBitmapToCache(cacheKey, finalBm);
                            }
                        }
                    });
                }
            }

            filters.clear();

            // The delay also applies when the download failed and bitmap is null.
            return awaitDelay(bitmap, startTime, minDownloadDelay);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the UI thread. The view is updated only for a non-null, non-cancelled result
            // whose view still exists, but the listener is called regardless, possibly with a null
            // view or bitmap.
            ImageView imageView = imageViewRef.get();

            if (bitmap != null && !isCancelled() && imageView != null) {
                imageView.setImageBitmap(bitmap);
            }

            if (listener != null) {
                listener.onBitmapWorkerTaskPostExecute(imageView, bitmap);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            ImageView imageView = imageViewRef.get();

            if (imageView != null) {
                imageView.setImageBitmap(null);
                imageViewRef.clear();
            }
        }

        /**
         * Returns cached bitmaps as they are, since the cache already holds the blurred result.
         * Otherwise it returns the bitmap of a BlurDrawable built from the input with the given
         * radius.
         */
        public static class BlurFilter implements BitmapWorkerTaskFilter {
            private final Context context;
            private final int radius;

            public BlurFilter(Context context, int radius) {
                this.context = context;
                this.radius = radius;
            }

            @Override
            public Bitmap process(Bitmap bitmap, boolean cached) {
                return cached ? bitmap
                        : new BlurDrawable(context, bitmap, radius, true).getBitmap();
            }
        }

        /**
         * Cuts saturation to half and draws the image over opaque black with paint alpha
         * alphaFraction times 255, by default round(0.6 * 255) = 153, so black shows through and
         * darkens it. The input is recycled, so callers must use only the returned bitmap.
         */
        public static class DimFilter implements BitmapWorkerTaskFilter {
            private final Context context;
            private final float alphaFraction;

            public DimFilter(Context context) {
                this(context, 0.6f);
            }

            public DimFilter(Context context, float alphaFraction) {
                this.context = context;
                this.alphaFraction = alphaFraction;
            }

            @Override
            public Bitmap process(Bitmap bitmap, boolean cached) {
                if (cached) return bitmap;

                ColorMatrix colorMatrix = new ColorMatrix();
                colorMatrix.setSaturation(0.5f);

                ColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);

                Paint paint = new Paint();
                paint.setColorFilter(colorFilter);
                paint.setDither(true);
                paint.setAntiAlias(true);
                paint.setAlpha(Math.round(alphaFraction * 0xff));

                // The new bitmap has the same size and config as the input.
                Bitmap temp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                Canvas canvas = new Canvas(temp);
                canvas.drawColor(0xff000000);
                canvas.drawBitmap(bitmap, new Matrix(), paint);

                bitmap.recycle();

                return temp;
            }
        }

        /**
         * Like DimFilter, but draws the desaturated image fully opaque and then lays a wash of the
         * input's dominant color over it at alphaFraction times 255. The input is recycled
         * afterwards.
         */
        public static class DominantColorOverlayFilter implements BitmapWorkerTaskFilter {
            private final Context context;
            private final float alphaFraction;

            public DominantColorOverlayFilter(Context context) {
                this(context, 0.6f);
            }

            public DominantColorOverlayFilter(Context context, float alphaFraction) {
                this.context = context;
                this.alphaFraction = alphaFraction;
            }

            @Override
            public Bitmap process(Bitmap bitmap, boolean cached) {
                if (cached) return bitmap;

                // Taken from the unfiltered input, before desaturation.
                int color = getDominantColor(bitmap);

                ColorMatrix colorMatrix = new ColorMatrix();
                colorMatrix.setSaturation(0.5f);

                ColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);

                Paint paint = new Paint();
                paint.setColorFilter(colorFilter);
                paint.setDither(true);
                paint.setAntiAlias(true);

                Bitmap temp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                Canvas canvas = new Canvas(temp);
                canvas.drawColor(0xff000000);
                canvas.drawBitmap(bitmap, new Matrix(), paint);
                canvas.drawARGB(Math.round(alphaFraction * 0xff), Color.red(color), Color.green(color),
                        Color.blue(color));

                bitmap.recycle();

                return temp;
            }
        }

        /**
         * Records a dominant color per key and passes the bitmap through unchanged, for cached and
         * fresh bitmaps alike; the cached flag is not read.
         */
        public static class StoreDominantColorFilter implements BitmapWorkerTaskFilter {
            /**
             * Shared by every task. No code here removes entries, so the first color stored for a
             * key is kept for later tasks.
             */
            public static final ConcurrentHashMap<String, Integer> dominantColorsMap =
                    new ConcurrentHashMap<String, Integer>();

            private final String key;
            private final Context context;
            private final float alphaFraction;

            public StoreDominantColorFilter(Context context, String key) {
                this(context, key, 0.6f);
            }

            public StoreDominantColorFilter(Context context, String key, float alphaFraction) {
                this.context = context;
                this.key = key;
                this.alphaFraction = alphaFraction;
            }

            @Override
            public Bitmap process(Bitmap bitmap, boolean cached) {
                // A key already present is skipped. The color comes from whatever bitmap reaches
                // this filter, so filters added before it change the result. The stored alpha is
                // alphaFraction times 255, which is 153 for the default 0.6.
                if (!dominantColorsMap.containsKey(key)) {
                    int dominantColor = getDominantColor(bitmap);

                    dominantColorsMap.put(key,
                            Color.argb(
                                    Math.round(alphaFraction * 0xff),
                                    Color.red(dominantColor),
                                    Color.green(dominantColor),
                                    Color.blue(dominantColor)));
                }

                return bitmap;
            }
        }

        /**
         * The cached flag is true when the bitmap came from BitmapCache, where it is stored after
         * filtering. Implementations may recycle the input and return a new bitmap.
         */
        public static interface BitmapWorkerTaskFilter {
            Bitmap process(Bitmap bitmap, boolean cached);
        }

        /**
         * Called on the UI thread after every run that is not cancelled, even when the bitmap or
         * the view is null.
         */
        public static interface OnBitmapWorkerTaskListener {
            void onBitmapWorkerTaskPostExecute(ImageView imageView, Bitmap bitmap);
        }
    }
}
