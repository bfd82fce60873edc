/*
 * Holds one inflated meme card for a feed list and fills it from a content item whose content is a
 * topic. The constructor inflates the layout, looks up the child views and wires the gestures
 * once. bind then stores the item and position and calls populate, which starts the image load,
 * sets the titles and the call-to-action strip, attaches click handlers and asks for the topic's
 * like count. Callbacks that arrive later compare the captured topic id with the current item's
 * id, so a rebound holder ignores late results. As an Observer it reports the meme as opened when
 * a Rect of scroll bounds shows the card in view. As a count-click listener it forwards like
 * toggles to the listener and to analytics.
 */
package com.ralmetec.dailycuriosity.feed;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.CuriosityAnalytics;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.TopicApi;
import com.ralmetec.dailycuriosity.util.BackgroundExecutor;
import com.ralmetec.dailycuriosity.util.ImageLoader;
import com.ralmetec.dailycuriosity.util.LikesManager;
import com.ralmetec.dailycuriosity.util.VersionUtils;
import com.ralmetec.dailycuriosity.view.BlurDrawable;
import com.ralmetec.dailycuriosity.view.FeedCardView;
import com.ralmetec.dailycuriosity.view.ShareButton;
import com.ralmetec.dailycuriosity.view.SmarterButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class MemeCardHolder implements
        SmarterButton.OnCountClickListener,
        Observer {
    public static final String TAG = "e";

    /**
     * Callbacks to the host. Every call made from this holder passes 0 as rowOffset.
     */
    public interface MemeCardListener {
        void onTopicOpened(TopicApi topic, String isoDate, int position, int rowOffset);
        void onShareRequested(TopicApi topic, String isoDate, int position, int rowOffset);
        void onMemeOpened(ContentApi meme, String isoDate, int position, int rowOffset);
        void onSmarterToggled(TopicApi topic, String isoDate, int position, int rowOffset);
    }

    private final Context context;
    /**
     * Root view of the card. inflateCard assigns it and also returns it, and the constructor then
     * stores the same value again.
     */
    private FeedCardView card;

    public CardView cardView;
    public FrameLayout contentWrapper;
    public ImageView image;
    public SmarterButton smarterButton;
    public TextView feedTitle;
    public TextView ctaTitle;
    public GestureDetector gestureDetector;
    public ShareButton shareButton;

    /**
     * Set by bind and read when callbacks run, not when they are created, so click, visibility and
     * like callbacks always see the latest bind.
     */
    private ContentApi.ContentItem item;
    private MemeCardListener listener;
    private int position;

    public MemeCardHolder(ViewGroup parent) {
        context = parent.getContext();
        card = inflateCard(parent);
    }

    public FeedCardView getCard() {
        return card;
    }

    /**
     * Passing parent with attachToRoot false gives the view layout params from that parent while
     * leaving it to the caller to attach the view. The view fields must be set before
     * setupGestures, because its touch listener goes on image and its layout pass reads cardView.
     */
    private FeedCardView inflateCard(ViewGroup parent) {
        card = (FeedCardView)LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.feed_meme_card, parent, false);

        cardView = (CardView)card.findViewById(R.id.meme_card_view);
        contentWrapper = (FrameLayout)card.findViewById(R.id.meme_card_content_wrapper);
        feedTitle = (TextView)card.findViewById(R.id.feed_meme_card_title);
        image = (ImageView)card.findViewById(R.id.meme_card_image);
        ctaTitle = (TextView)card.findViewById(R.id.meme_card_title);
        smarterButton = (SmarterButton)card.findViewById(R.id.meme_card_smarter_button);
        shareButton = (ShareButton)card.findViewById(R.id.btn_topic_card_share);

        setupGestures();
        return card;
    }

    /**
     * Must run before any callback that reads item or position. Rebinding the same holder replaces
     * both and runs populate again.
     */
    public void bind(ContentApi.ContentItem contentItem, int position) {
        item = contentItem;
        this.position = position;
        populate();
    }

    public void setListener(MemeCardListener listener) {
        this.listener = listener;
    }

    @SuppressWarnings("ConstantConditions")
    private void populate() {
        // item.content must be a TopicApi, otherwise this cast throws.
        final TopicApi topic = (TopicApi)item.content;
        final boolean hasCallToAction = !TextUtils.isEmpty(topic.callToAction);

        // The cache key comes from the topic id with an "app" prefix. The same key is used for
        // whichever URL is chosen below.
        String sourceKey = ImageLoader.prefixedKey("app", topic.id);

        // Both sizes have the same shape: 375x529 is exactly half of 750x1058. The larger one is
        // chosen only off a slow network, on screens above 320 dpi or on tablets.
        String imageSize = !AppConfig.slowNetwork && (AppConfig.densityDpi > 320 || AppConfig.isTablet)
                ? "750x1058"
                : "375x529";

        // Clearing both at once stops a reused card from showing the previous topic's image or
        // blurred strip while the new image loads.
        image.setImageBitmap(null);
        ctaTitle.setBackground(null);

        // The task from the previous populate is kept in the image's tag. Only a task that is
        // still RUNNING is cancelled; pending or finished ones are left as they are.
        ImageLoader.LoadImageTask loadTask = (ImageLoader.LoadImageTask)image.getTag();
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
        }

        // No ImageView is handed to the task. The listener below sets the bitmap itself, after
        // checking that the card still shows this topic.
        loadTask = new ImageLoader.LoadImageTask(context, null, 0);
        loadTask.setScaleOffset(0);
        loadTask.setMinDelay(1L);
        loadTask.setListener(new ImageLoader.LoadImageTask.OnBitmapLoadedListener() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onBitmapLoaded(ImageView view, Bitmap bitmap) {
                // topic was captured at bind time, while item is read now. Example: a load starts
                // for topic A, then the holder is rebound to topic B; when A's bitmap arrives the
                // ids differ, so nothing changes. A null bitmap is also dropped.
                if (topic.id.equals(item.content.id) && bitmap != null) {
                    if (hasCallToAction) {
                        // The strip's background is a blur of the same bitmap, darkened by a tint.
                        // When isAboveKitKat is true the tint is black_30, otherwise it is
                        // black_90.
                        Drawable bg = DrawableCompat.wrap(new BlurDrawable(context, bitmap));
                        DrawableCompat.setTintMode(bg, PorterDuff.Mode.DARKEN);
                        if (VersionUtils.isAboveKitKat()) {
                            DrawableCompat.setTint(bg, ContextCompat.getColor(context, R.color.black_30));
                        } else {
                            DrawableCompat.setTint(bg, ContextCompat.getColor(context, R.color.black_90));
                        }
                        ctaTitle.setBackground(bg);
                    }

                    image.setImageBitmap(bitmap);
                }
            }
        });

        // Tablets load the thumbnail image at its 750x450 standard size. Phones load the app image
        // at the size picked above, so imageSize only matters on phones.
        boolean isTablet = context.getResources().getBoolean(R.bool.isTablet);
        if (isTablet) {
            loadTask.executeOnExecutor(
                BackgroundExecutor.getExecutor(),
                topic.images.thumbnail.getSizeForType("standard", "750x450"),
                sourceKey);
        } else {
            loadTask.executeOnExecutor(
                BackgroundExecutor.getExecutor(),
                topic.images.app.getSizeForType("standard", imageSize),
                sourceKey);
        }

        // Kept here so that the next populate on this holder can find this task and cancel it.
        image.setTag(loadTask);

        if (!TextUtils.isEmpty(item.title)) {
            feedTitle.setText(item.title);
            feedTitle.setVisibility(View.VISIBLE);
        } else {
            feedTitle.setVisibility(View.GONE);
        }

        if (hasCallToAction) {
            ctaTitle.setText(topic.callToAction);
            ctaTitle.setVisibility(View.VISIBLE);
            // Pulls the image up under the strip by a third of the strip's height. Example: a 90
            // px strip gives a top margin of -30; integer division rounds toward zero.
            int ctaPadding = context.getResources().getDimensionPixelSize(R.dimen.meme_card_cta_height);
            ((FrameLayout.LayoutParams)image.getLayoutParams()).topMargin = -(ctaPadding / 3);
        } else {
            // The margin and the text are reset because the holder is reused; otherwise an earlier
            // topic's offset would still shift the image.
            ctaTitle.setText("");
            ctaTitle.setVisibility(View.GONE);
            ((FrameLayout.LayoutParams)image.getLayoutParams()).topMargin = 0;
        }

        // Only the tablet layout fills these views, and only with non-null values.
        if (isTablet && item.content != null && item.content.title != null) {
            TextView title = (TextView)card.findViewById(R.id.title);
            title.setText(item.content.title);
        }

        if (isTablet && item.content != null && item.content.subtitle != null) {
            TextView subtitle = (TextView)card.findViewById(R.id.subtitle);
            subtitle.setText(item.content.subtitle);
        }

        // The tag carries the topic to onLikeChanged. The button stays hidden until a count
        // arrives.
        smarterButton.setTag(topic);
        smarterButton.setVisibility(View.INVISIBLE);
        smarterButton.setOnSmarterButtonClickedListener(this);

        // Click handlers are attached only when a listener is already set, so setListener has to
        // be called before bind.
        if (listener != null) {
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onTopicOpened(topic, item.iso_date, position, 0);
                }
            });

            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onShareRequested(topic, item.iso_date, position, 0);
                }
            });
        }

        // Asks for counts for this single topic, so counts.get(0) is its entry. The count is
        // applied only for new, non-empty data and only while the holder still shows a topic whose
        // id equals the current item's id.
        LikesManager.getInstance().loadTopicCounts(
                new ArrayList<>(Arrays.asList(topic.a9Id)),
                new LikesManager.LikeListenerAdapter<ContentApi>() {
                    @Override
                    public void onCountsLoaded(List<ContentApi.RecommendCountItem> counts, boolean isNewData) {
                        if (counts != null && !counts.isEmpty() && isNewData && topic.id.equals(item.content.id)) {
                            smarterButton.setItem(counts.get(0), topic.slug, topic.contentType);
                            smarterButton.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    @Override
    public void update(Observable observable, Object o) {
        if ((o == null) || !(o instanceof Rect) || !card.isAttachedToWindow()) {
            return;
        }
        Rect rect = (Rect) o;

        float dividerHeight = rect.top;
        float threshold = dividerHeight * 0.85f;
        float windowHeight = rect.bottom;
        float thresholdDown = windowHeight * 1.15f;

        int fromContainerTop = rect.top + card.getTop();
        int visibleBottom = fromContainerTop + card.getHeight();

        if (fromContainerTop >= threshold && visibleBottom <= thresholdDown) {
            listener.onMemeOpened(item.content, item.iso_date, position, 0);
        }
    }

    @Override
    public void onLikeChanged(SmarterButton button, boolean active) {
        if (listener != null) {
            listener.onSmarterToggled((TopicApi) button.getTag(), item.iso_date, position, 0);
        }
        String refId = "/daily/offset/"+position+"/"+0;

        if (active) {
            CuriosityAnalytics.getInstance(context).trackContentLiked(item.content, refId, "daily", false);
        } else {
            CuriosityAnalytics.getInstance(context).trackContentUnliked(item.content, refId, "daily", false);
        }
    }

    /**
     * A double tap clicks the like button, but only once it is visible, which happens after counts
     * load. A single tap is confirmed only after the double-tap window has passed, and then clicks
     * the card, running the handler set in populate. onDown returns true so that the touch
     * listener claims the down event and keeps receiving the rest of the gesture.
     */
    private void setupGestures() {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (smarterButton != null && smarterButton.getVisibility() == View.VISIBLE) {
                    return smarterButton.performClick();
                }
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return card.performClick();
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
        });

        // On phones only, and once after the first layout, the measured size is written into the
        // card's layout params. cardView then gets margins that bring its width/height ratio
        // toward the range 0.65 to 0.72.
        if (!context.getResources().getBoolean(R.bool.isTablet)) {
            card.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)card.getLayoutParams();
                    int height = card.getHeight();
                    int width = card.getWidth();

                    params.height = height;
                    params.width = width;

                    // Example: width 500 and height 1000 give a ratio of 0.5, so the offset is
                    // (0.65 - 0.5) * 1000, about 150 after truncation to int, split into equal top
                    // and bottom margins. Width 800 and height 1000 give 0.8, so the offset is
                    // about (0.8 - 0.72) * 800 = 64, split into left and right margins.
                    float ratio = (float)width / (float)height;

                    //the card is narrower than the target aspect ratio
                    if (0.65f > ratio) {
                        //offset distance to the center
                        LinearLayout.LayoutParams cardParams = (LinearLayout.LayoutParams) cardView.getLayoutParams();
                        int offset = (int)((0.65f - ratio) * height);
                        cardParams.setMargins(0, offset/2, 0, offset/2);
                    } else if (0.72f < ratio) { //the card is wider than the target aspect ratio
                        //offset distance to the center
                        LinearLayout.LayoutParams cardParams = (LinearLayout.LayoutParams) cardView.getLayoutParams();
                        int offset = (int)((ratio - 0.72f) * width);
                        cardParams.setMargins(offset/2, 0, offset/2, 0);
                    }

                    card.setSnapToTarget(0);
                    // Removing the listener makes this adjustment run only after the first layout
                    // pass.
                    card.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        // Taps are detected on the image only. Other parts of the card rely on their own click
        // listeners.
        image.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }
}
