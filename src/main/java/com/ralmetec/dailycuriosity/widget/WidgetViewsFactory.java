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
import com.ralmetec.dailycuriosity.util.ImageUtils;
import com.ralmetec.dailycuriosity.util.JsonUtils;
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
 * Supplies one view-flipper item per digest content item for a single widget instance.
 */
public class WidgetViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    public static final String TAG = WidgetViewsFactory.class.getSimpleName();
    /** Width threshold below which the smaller headline text sizes are used */
    static int minWidthPx;
    /** Height threshold below which the brand is hidden and the smallest headline text may be used */
    static int minHeightPx;

    /** Font sizes for widget headlines */
    static int headlineSmTextSize;
    static int headlineTextSize;
    static int headlineLgTextSize;

    /** The context and current shared preferences */
    private Context context;
    private SharedPreferences prefs;
    private int appWidgetId;

    /** Last updated timestamp */
    private Date lastUpdated;
    /** True if the widget is currently refreshing it's content items */
    private final AtomicBoolean loading = new AtomicBoolean(false);

    /** Cached content items to display */
    private volatile List<ContentApi.ContentItem> contentItems = Lists.newArrayList();

    /**
     * Async handler to call when the digest loads
     */
    private final Callback<DigestApi> digestCallback = new Callback<DigestApi>() {

        @Override
        public void success(DigestApi digestApi, Response response) {
            handleDigestResponse(digestApi, response);
        }

        /**
         * Store the digest as JSON in the shared preferences and keep its content items.
         */
        public void handleDigestResponse(DigestApi digestApi, Response response) {
            // Only a non-empty digest replaces the stored JSON. A null or empty digest, like a
            // failure, clears only the in-memory fields and leaves the stored copy in prefs.
            if (digestApi != null && digestApi.getContentItems() != null && !digestApi.getContentItems().isEmpty()) {
                prefs.edit()
                        .remove("digestPref")
                        .putString("digestPref", JsonUtils.getGson().toJson(digestApi, DigestApi.class))
                        .apply();

                // lastUpdated is not set here. It is stamped in DigestFetchTask.onPostExecute.
                contentItems = digestApi.getContentItems();
            } else {
                clearDigest();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            clearDigest();
        }

        /**
         * Clear the cached digest fields
         */
        private void clearDigest() {
            // A null lastUpdated makes needsRefresh() true on the next load when online.
            contentItems = null;
            lastUpdated = null;
        }
    };

    /** Custom font type face for the tags */
    private Typeface tagTypeface;
    /** Custom font type face for the headlines */
    private Typeface headlineTypeface;

    /**
     * These statics are overwritten by every factory and are also read by WidgetWorkerJob. Until a
     * factory is constructed they stay 0.
     */
    public WidgetViewsFactory(Context context, Intent intent) {
        this.context = context.getApplicationContext();
        // Without the extra, appWidgetId is INVALID_APPWIDGET_ID.
        this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        Resources resources = this.context.getResources();
        minWidthPx = resources.getDimensionPixelSize(R.dimen.widget_minWidth);
        minHeightPx = resources.getDimensionPixelSize(R.dimen.widget_minHeight);
        headlineSmTextSize = resources.getDimensionPixelSize(R.dimen.widget_headline_sm_textSize);
        headlineTextSize = resources.getDimensionPixelSize(R.dimen.widget_headline_textSize);
        headlineLgTextSize = resources.getDimensionPixelSize(R.dimen.widget_headline_lg_textSize);
    }

    /**
     * Load the shared preferences and the digest.
     */
    @Override
    public void onCreate() {
        // prefs must be set before loadDigest(), because the task and the digest callback both
        // read it.
        prefs = context.getSharedPreferences("widgetPrefs", Context.MODE_PRIVATE);
        loadDigest();
    }

    /**
     * Release references to allow clean up.
     */
    @Override
    public void onDestroy() {
        // Clears the list in place, which is the same list object the digest supplied.
        if (contentItems != null) {
            contentItems.clear();
        }
    }

    /**
     * @return The number of content items
     */
    @Override
    public int getCount() {
        // A null list counts as zero items.
        List<ContentApi.ContentItem> items = ensureContentItems();
        return items != null ? items.size() : 0;
    }

    /**
     * Determine if the digest needs to be refreshed.
     * @return True if the connected to the internet and missing the digest content items, it's the
     * first time fetching them, or an update is needed (i.e. next day)
     */
    private boolean needsRefresh() {
        // Despite its name, this holds the current time. A refresh is due only when online, and
        // then with no items, when never loaded, or when at least one day has passed since
        // lastUpdated.
        long lastUpdateMillis = System.currentTimeMillis();
        return NetworkUtils.isNetworkAvailable(context) && ((contentItems == null || contentItems.isEmpty())
                || lastUpdated == null
                || DateUtils.daysBetween(lastUpdateMillis, lastUpdated.getTime()) >= 1);
    }

    /**
     * Attempt to refresh the digest.
     */
    private void loadDigest() {
        // getTopicDigest takes a callback, so the task finishes once the request is issued.
        // loading and lastUpdated therefore reflect the request time, not the arrival of the
        // digest.
        loading.set(true);
        String dateString = DateUtils.getDefaultDateFormat().format(DateUtils.getToday());
        new DigestFetchTask().execute(dateString);
    }

    /**
     * Background task that requests the digest from the server when a refresh is needed,
     * otherwise reads it from the shared preferences.
     */
    class DigestFetchTask extends AsyncTask<String, Void, Void> {
        /** True if the content items were successfully read from cache and not null otherwise. */
        private boolean hasCachedContent;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reset on every run, before doInBackground.
            hasCachedContent = false;
        }

        @Override
        protected Void doInBackground(String... dateStrings) {
            return fetchDigest(dateStrings);
        }

        /**
         * Request the digest for the given date, or read the cached one.
         */
        protected Void fetchDigest(String... dateStrings) {
            if (needsRefresh()) {
                // Only the first date is used; loadDigest always passes exactly one.
                String digestPath = dateStrings[0];
                CuriosityClient.getApiV3Service().getTopicDigest(digestPath, "android_widget", digestCallback);
            } else {
                contentItems = readCachedDigest();
                hasCachedContent = contentItems != null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onDigestLoaded(aVoid);
        }

        /**
         * Update after the digest is loaded.
         */
        protected void onDigestLoaded(Void result) {
            lastUpdated = new Date();
            loading.set(false);
        }
    }

    /**
     * Read cached digest, this blocks.
     */
    private List<ContentApi.ContentItem> readCachedDigest() {
        // With nothing cached, "{}" is parsed and handed to the deserializer like any stored
        // digest.
        String digestPrefs = prefs.getString("digestPref", "{}");
        // Parse the cached JSON with Gson
        JsonParser parser = new JsonParser();
        JsonElement jsonObj = parser.parse(digestPrefs);
        if (jsonObj != null) {
            // A null type and a null context are passed, so this deserializer must not depend on
            // them.
            DigestApi digestApi = DigestApi.sDigestDeserializer.deserialize(jsonObj, null, null);
            if (digestApi != null) {
                return digestApi.getContentItems();
            }
        }

        return null;
    }

    /**
     * Make sure there is a valid content item list before accessing it.
     */
    private List<ContentApi.ContentItem> ensureContentItems() {
        // Rereads the cache when a failed or empty response left the list null.
        List<ContentApi.ContentItem> items = contentItems;
        if (items == null) {
            items = readCachedDigest();
            contentItems = items;
        }
        return items;
    }

    /**
     * Render the remote view from an item in the list:
     * The topic image is downloaded and used as the background image.
     * The tag and headline are rendered as bitmaps.
     * The brand is shown when the topic has a campaign and the widget is tall enough.
     * Finally fill-in intents are set for the navigation and topic image buttons.
     * @param position The position of the view in the view flipper widget.
     * @return The remote view to render in the view flipper.
     */
    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_item);
        List<ContentApi.ContentItem> items = ensureContentItems();

        // Positions past the end return the bare item layout.
        if (items != null && position < items.size()) {
            Optional<ContentApi> contentApi = Optional.fromNullable(items.get(position).content);
            if (contentApi.isPresent()) {
                TopicApi topicApi = (TopicApi)contentApi.get();
                topicApi.getTags();
                String tagLabel = topicApi.getPreferredTagLabel();
                // A null id becomes "", so the cache key is "widget-" and the intent extra is
                // never null.
                String topicId = topicApi.getId() == null ? "" : topicApi.getId();
                String headline = topicApi.getTitle();

                String cacheKey = widgetCacheKey(topicId);
                String bgImgUrl = topicApi.getPreferredWidgetImage();
                // Downloaded inline while the view is being built, and cached under
                // widgetCacheKey(topicId).
                Bitmap bgBitmap = ImageUtils.downloadImageFromURL(bgImgUrl, 240, 1, cacheKey, context);

                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
                int minWidthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                int maxWidthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
                int maxHeightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

                // Use smaller headline text if the widget width is below a certain size
                float density = context.getResources().getDisplayMetrics().density;
                boolean isSmallWidth = maxWidthDp * density < minWidthPx;
                // Hide the brand if the widget height is below a certain size
                boolean isSmallHeight = maxHeightDp * density < minHeightPx;

                Bitmap tagBitmap = buildTagBitmap(tagLabel);
                if (tagBitmap != null) {
                    views.setImageViewBitmap(R.id.widget_tag, tagBitmap);
                }

                // The headline width is minWidthDp * 2.15, rounded. For example, 250 gives
                // Math.round(537.5) = 538 px. A missing option gives 0, and buildHeadlineBitmap
                // then returns null.
                Bitmap headlineBitmap = buildHeadlineBitmap(headline, Math.round(minWidthDp * 2.15f), isSmallWidth, isSmallHeight);
                if (headlineBitmap != null) {
                    views.setImageViewBitmap(R.id.widget_headline, headlineBitmap);
                }
                views.setImageViewBitmap(R.id.widget_topic_image, bgBitmap);

                // The brand is only ever made VISIBLE here and is never hidden by this method.
                if (topicApi.hasCampaign() && !isSmallHeight) {
                    CampaignApi campaignApi = topicApi.campaign;
                    String logoKey = ImageUtils.getCacheKey("widget-brand", campaignApi.slug);
                    Bitmap logoBitmap = ImageUtils.downloadImageFromURL(campaignApi.getLogoForDarkBgUrl(), 120, 1, Bitmap.Config.ARGB_8888, logoKey, context);

                    views.setViewVisibility(R.id.widget_brand_wrapper, View.VISIBLE);
                    views.setImageViewBitmap(R.id.widget_brand_image, logoBitmap);
                }

                // These fill-in extras are merged into the pending-intent template that
                // WidgetWorkerJob sets on the flipper.
                views.setOnClickFillInIntent(R.id.btn_widget_next, createActionIntent(position, "com.ralmetec.dailycuriosity.widget.NAVIGATE_NEXT"));
                views.setOnClickFillInIntent(R.id.btn_widget_previous, createActionIntent(position, "com.ralmetec.dailycuriosity.widget.NAVIGATE_PREV"));
                views.setOnClickFillInIntent(R.id.widget_topic_image, createTopicIntent(position, "com.ralmetec.dailycuriosity.widget.TOPIC_IMAGE_CLICK", topicId));
            } else {
                views.setEmptyView(R.id.widget_item, R.layout.no_results_view);
            }
        }
        return views;
    }

    /**
     * Render the tag view as a bitmap to display over the topic image.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Bitmap buildTagBitmap(String tagLabel) {
        // A null label produces no tag image, and the tag view is left untouched.
        if (tagLabel == null) { return null;}

        // Uppercased before measuring, so the bounds match the drawn text.
        tagLabel = tagLabel.toUpperCase();
        Resources resources = context.getResources();

        // The typeface is loaded once per factory and reused for every item.
        if (tagTypeface == null) {
            tagTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-CondBold.ttf");
        }
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(tagTypeface);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.widget_tag_textSize));
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setLinearText(true);
        // setElegantTextHeight exists only from API 21, hence this guard and @TargetApi.
        if (VersionUtils.isAboveKitKat()) {
            textPaint.setElegantTextHeight(true);
        }

        Rect textBounds = new Rect();
        textPaint.getTextBounds(tagLabel, 0, tagLabel.length(), textBounds);

        // Width comes from the advance width and height from the glyph bounds. An empty label
        // gives a width of 0, which createBitmap rejects.
        Bitmap textBitmap = Bitmap.createBitmap((int) textPaint.measureText(tagLabel), textBounds.height(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(textBitmap);
        // The baseline sits at the bitmap height, so the glyph tops start near y = 0.
        canvas.drawText(tagLabel, 0, textBounds.height(), textPaint);

        return textBitmap;
    }

    /**
     * Render the headline view as a bitmap, since a dynamically sized text view cannot be
     * rendered directly into a remote view.
     *
     * @param headline The short headline to display.
     * @param maxWidth The max width to use when calculating when to word wrap.
     * @param isSmText True if reduced text should be used and false otherwise.
     * @param isHideStubs True if the widget is short; together with isSmText selects the smallest text size
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Bitmap buildHeadlineBitmap(String headline, int maxWidth, boolean isSmText, boolean isHideStubs) {
        if (headlineTypeface == null) {
            headlineTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
        }

        // A small width and a small height select the sm size, a small width alone selects the
        // regular size, and anything else selects the lg size. A short but wide widget keeps the
        // lg size.
        int fontSize = isHideStubs && isSmText ? headlineSmTextSize : isSmText ? headlineTextSize : headlineLgTextSize;

        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(headlineTypeface);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(fontSize);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setLinearText(false);

        Rect textBounds = new Rect();
        // The line count is estimated from the uppercased text, while StaticLayout below draws the
        // headline in its own case.
        textPaint.getTextBounds(headline.toUpperCase(), 0, headline.length(), textBounds);

        float textWidth = textPaint.measureText(headline.toUpperCase());
        // For example, a width of 900 over maxWidth 538 gives ceil(1.67) = 2 lines. Even an empty
        // headline still gets one line.
        int textLines = Math.max(1, (int)Math.ceil(textWidth / maxWidth));

        int minHeight = context.getResources().getDimensionPixelSize(R.dimen.widget_headline_minHeight);
        int maxHeight;
        // Emulate text view line height
        if (VersionUtils.isAboveKitKat()) {
            // For example, fontSize 40 gives 52 per line, so 2 lines need 104 px. Before API 21
            // the factor is 1.5, giving 60 per line. Either result is raised to minHeight if
            // smaller.
            maxHeight = Math.round(fontSize * 1.3f) * textLines;
            // Applied after measuring, so the line estimate used default letter spacing.
            textPaint.setLetterSpacing(-0.01f);
            textPaint.setElegantTextHeight(true);
        } else {
            maxHeight = Math.round(fontSize * 1.5f) * textLines;
        }
        maxHeight = Math.max(minHeight, maxHeight);

        // Any failure, such as maxWidth 0, returns null so the item shows no headline bitmap.
        try {
            Bitmap bitmap = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            RectF rectf = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());

            // Init text layout
            StaticLayout textLayout = new StaticLayout(headline, textPaint, (int) rectf.width(),
                    Layout.Alignment.ALIGN_NORMAL, 1, 1, false);

            canvas.save();

            // The rectangle starts at 0,0, so this leaves the origin where it is.
            canvas.translate(rectf.top, rectf.left);

            textLayout.draw(canvas);
            canvas.restore();

            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, "buildHeadlineTextBitmap", e);
            return null;
        }
    }

    /** Cache key for a topic's widget image. */
    private String widgetCacheKey(String topicId) {
        // For example, topicId "abc" gives "widget-abc".
        return new StringBuilder().append("widget-").append(topicId).toString();
    }

    @Override
    public RemoteViews getLoadingView() {
        // Shown by the host while getViewAt is still building an item.
        return new RemoteViews(context.getPackageName(), R.layout.widget_loading_layout);
    }

    /**
     * Create an intent for each child view's id that can act on the parent widget. These intents
     * are also tagged with the item position and custom intent action.
     * @param position The position of the item in the view flipper.
     * @param action The custom action for this fill-in intent, i.e. navigating forward/backwards.
     * @return The custom intent to bind to the corresponding child view in the widget item.
     */
    private Intent createActionIntent(int position, String action) {
        Intent fillInIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("com.ralmetec.dailycuriosity.widget.ID", position);
        bundle.putString("com.ralmetec.dailycuriosity.widget.STRING", action);
        fillInIntent.putExtras(bundle);

        return fillInIntent;
    }

    /**
     * Create an intent to include the topic ID.
     * @param position The position of the item in the view flipper.
     * @param action The custom action for this fill-in intent, i.e. opening the topic.
     * @param topicId The specific topic id of the opened content card
     * @return The custom intent to bind to the corresponding child view in the widget item.
     */
    private Intent createTopicIntent(int position, String action, String topicId) {
        Intent fillInIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("com.ralmetec.dailycuriosity.widget.ID", position);
        bundle.putString("com.ralmetec.dailycuriosity.widget.STRING", action);
        bundle.putString("com.ralmetec.dailycuriosity.widget.TOPIC_ID", topicId);
        fillInIntent.putExtras(bundle);

        return fillInIntent;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so the same slot keeps the same id across digests.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Intentionally empty. notifyAppWidgetViewDataChanged from WidgetWorkerJob reaches this method
     * and does not refetch the digest.
     */
    @Override
    public void onDataSetChanged() {
    }
}
