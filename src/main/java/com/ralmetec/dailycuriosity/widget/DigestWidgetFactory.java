/*
 * Fills a home-screen widget's list with the day's topic digest, building each row as a
 * RemoteViews whose tag and headline are drawn into bitmaps at runtime. onCreate opens the
 * "widgetPrefs" preferences and starts a DigestLoadTask, which either asks the API for today's
 * digest through digestCallback or reads the JSON cached under "digestPref". A successful response
 * is cached, stored in contentItems and announced to the host with notifyAppWidgetViewDataChanged,
 * which brings the host back through onDataSetChanged, getCount and getViewAt. The loading flag,
 * lastUpdated and contentItems are shared by the task, the callback and the row methods, and
 * shouldRefresh reads all three to decide whether another fetch is due.
 */
package com.ralmetec.dailycuriosity.widget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.ralmetec.dailycuriosity.CuriosityClient;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.CampaignApi;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.DigestApi;
import com.ralmetec.dailycuriosity.model.client.TopicApi;
import com.ralmetec.dailycuriosity.util.VersionUtils;
import com.ralmetec.dailycuriosity.util.NetworkUtils;
import com.ralmetec.dailycuriosity.util.DateUtils;
import com.ralmetec.dailycuriosity.util.ImageLoader;
import com.ralmetec.dailycuriosity.util.JsonHelper;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * {@link android.widget.RemoteViewsService.RemoteViewsFactory} that populates
 * the widget's ListView with topic items.
 */
public class DigestWidgetFactory
        implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Log tag used when headline rendering throws.
     */
    public static final String TAG = "a";

    // dimens
    static int minWidth, minHeight;
    /**
     * Pixel sizes are read by the constructor into static fields, so every new factory overwrites
     * the values shared by all instances; getViewAt compares minWidth and minHeight with host
     * sizes, and renderHeadlineBitmap picks one of the three headline sizes.
     */
    static int headlineSmTextSize, headlineTextSize, headlineLgTextSize;

    // vars
    private Context context;
    /**
     * INVALID_APPWIDGET_ID when the creating intent has no id extra; it is used to read the host's
     * size options and to notify the host of data changes.
     */
    private int appWidgetId;

    /**
     * Assigned in onCreate, so readCachedDigest and onDigestLoaded rely on onCreate having run
     * first.
     */
    private SharedPreferences prefs;
    /**
     * Set by the task's onPostExecute after each run and cleared by clearDigest; while the device
     * is online, null makes shouldRefresh return true.
     */
    private Date lastUpdated;
    /**
     * True from fetchDigest until the task's onPostExecute, which can come before the network
     * answer reaches digestCallback; onDataSetChanged starts no new fetch while it is set.
     */
    private final AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * Null means the next getOrLoadContentItems call reads the cached JSON; it starts as an empty
     * list, which is not null, so the first reads do not touch the cache.
     */
    private List<ContentApi.ContentItem> contentItems = Lists.newArrayList();

    // typefaces
    private Typeface tagTypeface;
    /**
     * Both typefaces are loaded from assets on first render and reused for later rows.
     */
    private Typeface headlineTypeface;

    /**
     * Api digest listener
     */
    private final Callback<DigestApi> digestCallback
            = new Callback<DigestApi>() {
        @Override
        public void success(DigestApi digest, Response response) {
            // Retrofit delivers the parsed digest here once the request started in
            // loadDigestInBackground completes.
            onDigestLoaded(digest, response);
        }

        @Override
        public void failure(RetrofitError e) {
            // Any request or conversion error is handled like an empty digest.
            clearDigest();
        }

        public void onDigestLoaded(DigestApi digest, Response response) {
            // A null or empty item list is treated the same as a failure, so an empty response
            // never overwrites the cached JSON.
            if (digest == null || digest.getContentItems() == null || digest.getContentItems().isEmpty()) {
                // done
                clearDigest();
            } else {
                // The digest is written with the shared Gson so readCachedDigest can parse it
                // back; apply stores it without blocking the caller.
                prefs.edit()
                        .remove("digestPref")
                        .putString("digestPref", JsonHelper.getGson().toJson(digest, DigestApi.class))
                        .apply();
               // The list is replaced before the host is notified, so the rows the host asks for
               // next come from the new digest.
               contentItems = digest.getContentItems();
                // Tells the host that the rows changed, so it asks for them again.
                AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_view_flipper);
            }
        }

        /* Helpers */
        private void clearDigest() {
            // A null list makes the next getViewAt fall back to the cached JSON. A null
            // lastUpdated makes shouldRefresh return true when online.
            contentItems = null;
            lastUpdated = null;
        }
    };

    // -------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------

    /**
     * Constructor.
     *
     * @param intent Intent carrying the app widget id
     */
    public DigestWidgetFactory(Context context, Intent intent) {

        // save vars
        this.context = context.getApplicationContext();
        this.appWidgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

        // get dimens
        Resources res = this.context.getResources();
        // Dimensions come out in pixels for the current density; getViewAt divides minWidth and
        // minHeight by density before comparing them with the dp sizes the host reports.
        minWidth = res.getDimensionPixelSize(R.dimen.widget_minWidth);
        minHeight = res.getDimensionPixelSize(R.dimen.widget_minHeight);
        headlineSmTextSize = res.getDimensionPixelSize(R.dimen.widget_headline_sm_textSize);
        headlineTextSize = res.getDimensionPixelSize(R.dimen.widget_headline_textSize);
        headlineLgTextSize = res.getDimensionPixelSize(R.dimen.widget_headline_lg_textSize);
    }

    @Override
    public void onCreate() {
        // Must run before fetchDigest because the background task may read the cached digest from
        // these preferences.
        prefs = context.getSharedPreferences("widgetPrefs", Context.MODE_PRIVATE);
        // Starts a load unconditionally; the task itself decides between the network and the cache
        // via shouldRefresh.
        fetchDigest();
    }

    /**
     * Fetches again when shouldRefresh says so (a day has passed, or nothing was loaded) and no
     * load is under way.
     */
    @Override
    public void onDataSetChanged() {
        // Checking loading first keeps a second task from starting while one is still running.
        if (!loading.get() && shouldRefresh()) {
            fetchDigest();
        }
    }

    @Override
    public void onDestroy() {
        // The null guard is needed because clearDigest may have set the list to null; clear
        // empties the list object in place.
        if (contentItems != null) {
            contentItems.clear();
        }
    }

    @Override
    public int getCount() {
        // May read and parse the cached JSON on this call when contentItems is null; a null result
        // counts as zero rows.
        List<ContentApi.ContentItem> items = getOrLoadContentItems();
        return items != null ? items.size() : 0;
    }

    /**
     * Determines if the cached digest needs to be updated
     */
    private boolean shouldRefresh() {
        // Offline it is always false; online it is true when the list is null or empty, when
        // lastUpdated is null, or when DateUtils.daysBetween reports at least one day since
        // lastUpdated.
        long currentMillis = System.currentTimeMillis();

        return
                // has network
                NetworkUtils.isNetworkAvailable(context) &&

                        // if digest is empty, and never been set
                        ((contentItems == null || contentItems.isEmpty())
                        // digest was not previously updated
                        || lastUpdated == null
                        // last updated date
                        || DateUtils.daysBetween(currentMillis, lastUpdated.getTime()) >= 1);
    }

    /**
     * Sets loading before the task is created so onDataSetChanged sees it at once, then passes
     * today's date, formatted with the default date format, as the task's only argument.
     */
    private void fetchDigest() {
        // mark as loading
        loading.set(true);

        // load digest
        String dateStr = DateUtils.getDefaultDateFormat()
                .format(DateUtils.getToday());

        // background task
        new DigestLoadTask()
                .execute(dateStr);
    }

    /**
     * Deserializes the cached digest stored in {@link android.content.SharedPreferences}
     *
     * @return Deserialized list of {@link ContentApi.ContentItem} items
     */
    private List<ContentApi.ContentItem> readCachedDigest() {
        // json prefs
        String json = prefs.getString("digestPref", "{}");
        // parse
        final JsonElement digestJson
                = new JsonParser().parse(json);

        // deserialze
        if (digestJson != null) {
            // The deserializer is called directly with null type and context, so it works only
            // from the parsed JSON tree.
            final DigestApi digest
                    = DigestApi.sDigestDeserializer
                    .deserialize(digestJson, null, null);

            // When nothing has been cached yet, the default "{}" is parsed, so the deserializer
            // still receives a JSON object.
            if (digest != null)
            { return digest.getContentItems(); }
        }
        // Callers treat null as a digest with no rows.
        return null;
    }

    /** If {@link #contentItems} is not yet set, loads it using {@link #readCachedDigest} */
    private List<ContentApi.ContentItem> getOrLoadContentItems() {
        // Only null triggers a reread; an empty list is kept as it is.
        if (contentItems == null) {
            contentItems = readCachedDigest();
        }

        return contentItems;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // A fresh RemoteViews is built on each call; when there are no items or the position is
        // out of range, the bare item layout is returned.
        RemoteViews rv = new RemoteViews(
                context.getPackageName(), R.layout.widget_item);

        List<ContentApi.ContentItem> items = getOrLoadContentItems();
        // The size check covers the list changing between the host's getCount and getViewAt calls.
        if (items != null && position < items.size()) {
            // load data
            com.google.common.base.Optional topicOpt
                    = com.google.common.base.Optional.fromNullable(
                    items.get(position).content);

            // Optional is absent when the item's content is null, which leads to the empty-view
            // branch.
            if (topicOpt.isPresent()) {
                // The cast expects every item's content to be a TopicApi.
                TopicApi topic = (TopicApi) topicOpt.get();

                // get tag
                topic.getTags();
                final String tag = topic.getPreferredTagLabel();
                // A null id becomes "", so the cache key (then "widget-") and the intent extras
                // are never null.
                final String topicId = topic.getId() == null ? "" : topic.getId();
                // get topic title
                final String headlineDisplay = topic.getTitle();
                // cache key
                final String cacheKey = makeCacheKey(topicId);
                // load image
                final Bitmap topicImage = ImageLoader.loadCached(
                        topic.getPreferredWidgetImage(), 240, 1, cacheKey, context);

                // get preferences
                AppWidgetManager appWidget = AppWidgetManager.getInstance(context);
                // Sizes come from the host in dp, and a missing key reads as 0; the local minWidth
                // hides the static field, hence the class-qualified names below.
                Bundle options = appWidget.getAppWidgetOptions(appWidgetId);
                int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                int maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
                int maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

                float density = context.getResources().getDisplayMetrics().density;
                // Example: widget_minWidth of 300 px at density 2.0 gives 150, so a host maxWidth
                // of 140 dp sets isMinSm.
                boolean isMinSm = maxWidth < DigestWidgetFactory.minWidth / density;
                boolean isMinTall = maxHeight < DigestWidgetFactory.minHeight / density;

                // --------------------------------------------------------------
                // Tag bitmap
                // --------------------------------------------------------------
                Bitmap tagBitmap = renderTagBitmap(tag);
                // With no tag the layout's own image is left in place.
                if (tagBitmap != null) {
                    rv.setImageViewBitmap(R.id.widget_tag, tagBitmap);
                }

                // The headline width is the host's minimum width in dp times 2.15, for example 200
                // giving 430 px.
                Bitmap headlineBitmap = renderHeadlineBitmap(headlineDisplay, Math.round(minWidth * 2.15f), isMinSm, isMinTall);
                if (headlineBitmap != null) {
                    rv.setImageViewBitmap(R.id.widget_headline, headlineBitmap);
                }
                // topic image
                rv.setImageViewBitmap(R.id.widget_topic_image, topicImage);

                // --------------------------------------------------------------
                // Apply campaign if has one
                // --------------------------------------------------------------
                if (topic.hasCampaign() && !isMinTall) {
                    // The brand logo is shown only when the widget is not short; it is cached
                    // under a key joined from "widget-brand" and the campaign slug.
                    CampaignApi campaign = topic.campaign;
                    final String campaingCacheKey = ImageLoader.joinKey("widget-brand", campaign.slug);
                    final Bitmap campaignLogo = ImageLoader.loadCachedWithKey(
                            campaign.getLogoForDarkBgUrl(), 120, 1, Bitmap.Config.ARGB_8888, campaingCacheKey, context);

                    // show campaign
                    rv.setViewVisibility(R.id.widget_brand_wrapper, View.VISIBLE);
                    rv.setImageViewBitmap(R.id.widget_brand_image, campaignLogo);
                }

                // ------------------------------
                // Fill in backward/forward intents
                // ------------------------------
                rv.setOnClickFillInIntent(R.id.btn_widget_next,
                        buildNavigateIntent(position, "com.ralmetec.dailycuriosity.widget.NAVIGATE_NEXT"));
                // Fill-in intents are merged into the collection's pending-intent template; both
                // buttons carry the row position and an action string that tells next from
                // previous.
                rv.setOnClickFillInIntent(R.id.btn_widget_previous,
                        buildNavigateIntent(position, "com.ralmetec.dailycuriosity.widget.NAVIGATE_PREV"));

                // --------------------------------------------------------------
                // Fill in image intent
                // --------------------------------------------------------------
                rv.setOnClickFillInIntent(R.id.widget_topic_image,
                        buildTopicIntent(position, "com.ralmetec.dailycuriosity.widget.TOPIC_IMAGE_CLICK", topicId));
            } else {
                // ------------------------------
                // No item
                // ------------------------------
                rv.setEmptyView(R.id.widget_item, R.layout.no_results_view);
            }
        }

        // Rows that are skipped return the default layout with no bitmaps or click intents.
        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        // The host shows this layout while getViewAt for a row is still pending.
        return new RemoteViews(context.getPackageName(), R.layout.widget_loading_layout);
    }

    @Override
    public int getViewTypeCount() {
        // One type, because every row is inflated from widget_item.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so under stable ids the host treats a position as the same item even
        // after a new digest replaces the list.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Bitmap renderTagBitmap(String tagValue) {
        // A null tag gives no bitmap, and getViewAt then leaves the tag view alone.
        if (tagValue == null) {
            return null;
        }

        // config
        tagValue = tagValue.toUpperCase();
        Resources res = context.getResources();
        // get tag type
        if (tagTypeface == null) {
            // Loaded once per factory and reused for every row.
            tagTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-CondBold.ttf");
        }
        // paint
        Paint tagPaint = new Paint();
        tagPaint.setAntiAlias(true);
        tagPaint.setTypeface(tagTypeface);
        tagPaint.setStyle(Paint.Style.FILL);
        tagPaint.setColor(Color.WHITE);
        tagPaint.setTextSize(res.getDimensionPixelSize(R.dimen.widget_tag_textSize));
        tagPaint.setTextAlign(Paint.Align.LEFT);
        tagPaint.setLinearText(true);

        // newer features
        if (VersionUtils.isAboveKitKat()) {
            // Elegant text height is set only where VersionUtils reports a version above KitKat.
            tagPaint.setElegantTextHeight(true);
        }

        // bounding rect
        Rect bounds = new Rect();
        // Bitmap width is the text's advance from measureText, and its height is the tight glyph
        // height of the upper-cased text; drawing places the baseline on the bottom edge.
        tagPaint.getTextBounds(tagValue, 0, tagValue.length(), bounds);
        // build bitmap
        Bitmap resultBitamp = Bitmap.createBitmap(
                (int) tagPaint.measureText(tagValue),
                bounds.height(), Bitmap.Config.ARGB_8888);
        // draw
        Canvas canvas = new Canvas(resultBitamp);
        canvas.drawText(tagValue, 0, bounds.height(), tagPaint); // don't substract descent

        return resultBitamp;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Bitmap renderHeadlineBitmap(String headlineText, int maxWidth, boolean isMinSm, boolean isMinTall) {
        // get headline type
        if (headlineTypeface == null) {
            headlineTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
        }
        // get dimens
        final int textSize;
        // scaling shrinks the text based on the window size
        if (isMinTall && isMinSm) {
            // Short and narrow hosts get the small size, narrow but tall hosts get the normal
            // size, and all others get the large size.
            textSize = headlineSmTextSize;
        } else if (isMinSm) {
            textSize = headlineTextSize;
        } else{
            textSize = headlineLgTextSize;
        }

        // paint
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(headlineTypeface);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setLinearText(false);

        // bounding rect
        Rect bounds = new Rect();
        textPaint.getTextBounds(headlineText.toUpperCase(), 0, headlineText.length(), bounds);

        // number of lines
        int totalLines = Math.max(
                1, (int) Math.ceil(textPaint.measureText(headlineText.toUpperCase()) / maxWidth));
        // totalLines estimates wrapping as the upper-cased text width over maxWidth, at least 1;
        // e.g. 900 px of text at 430 px gives ceil(2.09) = 3 lines.
        int minBitmapHeight = context.getResources().getDimensionPixelSize(R.dimen.widget_headline_minHeight);
        int lineHeight;

        // newer features
        if (VersionUtils.isAboveKitKat()) {
            // With textSize 40 and 3 lines this gives round(52) × 3 = 156 px, versus 60 × 3 = 180
            // px on older versions; the bitmap then takes the larger of this and
            // widget_headline_minHeight.
            lineHeight = Math.round(textSize * 1.3f) * totalLines;
            textPaint.setLetterSpacing(-0.01f);
            textPaint.setElegantTextHeight(true);
        } else {
            lineHeight = Math.round(textSize * 1.5f) * totalLines;
        }

        // build bitmap
        try {
            // A zero width, as when the host omits its width option, makes createBitmap throw,
            // which the catch turns into a null result.
            Bitmap resultBitmap = Bitmap.createBitmap(
                    maxWidth, Math.max(minBitmapHeight, lineHeight), Bitmap.Config.ARGB_8888);
            // canvas
            Canvas canvas = new Canvas(resultBitmap);
            // full rect to draw
            RectF dst = new RectF(0f, 0f, canvas.getWidth(), canvas.getHeight());
            // print multiline text
            StaticLayout staticLayout = new StaticLayout(
                    headlineText, textPaint, (int) dst.width(),
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);

            // draw to rect
            canvas.save();
            canvas.translate(dst.top, dst.left);
            // StaticLayout wraps the headline in its original case at the bitmap width, and
            // anything drawn past the bitmap's edges is clipped; save and restore keep the
            // translation from leaking.
            staticLayout.draw(canvas);
            canvas.restore();

            return resultBitmap;
        } catch (Exception e) {
            // The failure is logged and null is returned, so getViewAt keeps the layout's default
            // headline image.
            Log.e(TAG, "buildHeadlineTextBitmap", e);
        }

        return null;
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private String makeCacheKey(String key) {
        // Prefixes the topic id, so a null id (already turned into "") gives "widget-".
        return "widget-" + key;
    }

    /**
     * Fill-in intent for transitions
     *
     * @param itemPosition Item position
     * @param action       Special action to apply
     * @return Intent to perform on click
     */
    private Intent buildNavigateIntent(int itemPosition, String action) {
        final Intent fillInIntent = new Intent();
        final Bundle extras = new Bundle();
        // The row position goes into the ID extra so the click handler knows which item was
        // tapped.
        extras.putInt("com.ralmetec.dailycuriosity.widget.ID", itemPosition);
        extras.putString("com.ralmetec.dailycuriosity.widget.STRING", action);

        // Extras are set on an otherwise empty intent, leaving the rest of the intent to the
        // collection's template.
        fillInIntent.putExtras(extras);
        // Make it possible to distinguish the individual on-click
        // action of a given item
        return fillInIntent;
    }

    /**
     * Fill-in intent for topic image clicks
     *
     * @param itemPosition Item position
     * @param action       Special action to apply
     * @param topicId      Id of the clicked topic
     * @return Intent to perform on click
     */
    private Intent buildTopicIntent(int itemPosition, String action, String topicId) {
        final Intent fillInIntent = new Intent();
        final Bundle extras = new Bundle();
        extras.putInt("com.ralmetec.dailycuriosity.widget.ID", itemPosition);
        extras.putString("com.ralmetec.dailycuriosity.widget.STRING", action);
        // Same extras as buildNavigateIntent plus the topic id, which is "" when the topic had
        // none.
        extras.putString("com.ralmetec.dailycuriosity.widget.TOPIC_ID", topicId);

        fillInIntent.putExtras(extras);
        // Make it possible to distinguish the individual on-click
        // action of a given item
        return fillInIntent;
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    /**
     * Fetches the daily digest or reads the cached one
     * in a background thread
     */
    class DigestLoadTask extends AsyncTask<String, Void, Void> {

        private boolean hasItems;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            hasItems = false;
        }

        @Override
        protected Void doInBackground(String... strings) {
            // Runs on a worker thread, so shouldRefresh and any cache read there happen off the
            // main thread.
            return loadDigestInBackground(strings);
        }

        @Override
        protected void onPostExecute(Void v) {
            onDigestFinished(v);
        }

        /* Tasks */
        protected Void loadDigestInBackground(String... strings) {
            // background content
            if (shouldRefresh()) {
                // The date was formatted by fetchDigest; the Retrofit call with a callback returns
                // at once, so the task ends before the digest arrives through digestCallback.
                String dateStr = strings[0];
                // async call
                CuriosityClient.getApiV3Service()
                        .getTopicDigest(dateStr, "android_widget", digestCallback);
            } else {
                // read from cached
                contentItems = readCachedDigest();

                // Results read from the cache here replace contentItems, but the host is not
                // notified from this branch.
                hasItems = contentItems != null;
            }

            return null;
        }

        /**
         * Runs on the main thread once doInBackground returns; lastUpdated is stamped even when
         * only a request was queued, so shouldRefresh sees a fresh date unless clearDigest later
         * resets it.
         */
        protected void onDigestFinished(Void v) {
            // date updated
            lastUpdated = new Date();

            // loading done
            loading.set(false);
        }
    }
}
