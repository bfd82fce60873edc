/*
 * Shows one daily digest topic as a swipeable feed card: the constructor inflates the card and
 * sets up its gestures, and setContent binds a content item to it. Binding starts an async image
 * load and an async like-count request; both callbacks check that the card still shows the same
 * topic before touching views, since a recycled card may be rebound in the meantime. As an
 * Observer, the card reports itself as viewed when an observed Rect shows it nearly fully in
 * frame. Taps and likes go to the optional listener, which must be set before setContent to be
 * wired to the card.
 */
package com.ralmetec.dailycuriosity.feed;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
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
import com.ralmetec.dailycuriosity.EventLogger;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.TopicApi;
import com.ralmetec.dailycuriosity.util.VersionUtils;
import com.ralmetec.dailycuriosity.util.ImageUtils;
import com.ralmetec.dailycuriosity.util.RecommendsUtils;
import com.ralmetec.dailycuriosity.util.ThreadUtils;
import com.ralmetec.dailycuriosity.view.BlurDrawable;
import com.ralmetec.dailycuriosity.view.FeedCardView;
import com.ralmetec.dailycuriosity.view.ShareButton;
import com.ralmetec.dailycuriosity.view.SmarterButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * A plain holder around the inflated FeedCardView rather than a View itself; callers put getView()
 * into the list.
 */
public class DigestItemView
        implements
        SnappableFeedFragment,
        SmarterButton.OnCountClickListener,
        Observer {
    public static final String TAG = "DigestItemView";

    private final Context context;
    private OnDigestFeedClickListener clickListener;

    public CardView cardView;
    public FrameLayout wrapperView;
    public TextView titleView;
    public ImageView imageView;
    public TextView textView;
    public SmarterButton smarterButton;
    public ShareButton shareButton;
    public GestureDetector gestureDetector;

    private FeedCardView feedCardView;
    private ContentApi.ContentItem contentItem;
    private int position;

    public DigestItemView(ViewGroup parent) {
        context = parent.getContext();
        feedCardView = createCardView(parent);
    }

    public FeedCardView getView() {
        return feedCardView;
    }

    private FeedCardView createCardView(ViewGroup parent) {
        // attachToRoot is false so the list attaches the card itself, while the parent still
        // supplies the layout params used later.
        feedCardView = (FeedCardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_meme_card,  parent, false);
        cardView = (CardView) feedCardView.findViewById(R.id.meme_card_view);
        wrapperView = (FrameLayout) feedCardView.findViewById(R.id.meme_card_content_wrapper);
        titleView = (TextView) feedCardView.findViewById(R.id.feed_meme_card_title);
        imageView = (ImageView) feedCardView.findViewById(R.id.meme_card_image);
        textView = (TextView) feedCardView.findViewById(R.id.meme_card_title);
        smarterButton = (SmarterButton) feedCardView.findViewById(R.id.meme_card_smarter_button);
        shareButton = (ShareButton) feedCardView.findViewById(R.id.btn_topic_card_share);

        // Runs after the lookups because the gesture setup uses imageView, cardView and
        // smarterButton.
        setupGestureDetector();
        return feedCardView;
    }

    /**
     * Safe to call again on the same holder; every bind resets the image, caption, margin and
     * button state it sets.
     */
    public void setContent(ContentApi.ContentItem content, int position) {
        contentItem = content;
        this.position = position;
        bindContent();
    }

    public void setOnDigestFeedClickListener(OnDigestFeedClickListener listener) {
        clickListener = listener;
    }

    private void bindContent() {
        final TopicApi topic = (TopicApi) contentItem.content;
        final boolean hasCallToAction = !TextUtils.isEmpty(topic.callToAction);
        // The size is matched by name against the topic's image sizes, e.g. densityDpi 480 on a
        // fast network selects 750x1058.
        String imageSizeString = "375x529";

        //different sized image for high density / tablet screens on a fast network
        if (!AppConfig.slowNetwork && (AppConfig.densityDpi > 320 || AppConfig.isTablet)) {
            imageSizeString = "750x1058";
        }

        //bind image and caption
        final String previousKey = ImageUtils.getNetworkCacheKey("app", topic.id);

        // Clears the previous topic's image and caption backdrop so a recycled card shows neither
        // while the new image loads.
        imageView.setImageBitmap(null);
        textView.setBackground(null);
        // The last task is kept in the image view's tag; only a running one is cancelled, and any
        // other stale result is dropped by the id check in the callback.
        ImageUtils.BitmapWorkerTask prevTask = (ImageUtils.BitmapWorkerTask) imageView.getTag();
        if (prevTask != null && prevTask.getStatus() == AsyncTask.Status.RUNNING) {
            prevTask.cancel(true);
        }

        ImageUtils.BitmapWorkerTask imageTask = new ImageUtils.BitmapWorkerTask(context,  null, 0);
        imageTask.setThreadPriority(0);
        imageTask.setMinDownloadDelay(1L);
        imageTask.setOnBitmapWorkerTaskListener(new ImageUtils.BitmapWorkerTask.OnBitmapWorkerTaskListener() {
            @Override
            @TargetApi(21)
            public void onBitmapWorkerTaskPostExecute(ImageView targetView,  Bitmap bitmap) {
                // contentItem is read at callback time, so the result applies only if the card
                // still holds the topic this load was started for.
                if (topic.id.equals(contentItem.content.id) && bitmap != null) {

                    if (hasCallToAction) {
                        // The caption backdrop is a blurred copy of the same bitmap, darkened by
                        // tint: black_30 on newer systems, black_90 on older ones.
                        Drawable drawable = DrawableCompat.wrap(new BlurDrawable(context, bitmap));
                        DrawableCompat.setTintMode(drawable, PorterDuff.Mode.DARKEN);
                        if (VersionUtils.isAboveKitKat()) {
                            DrawableCompat.setTint(drawable, ContextCompat.getColor(context, R.color.black_30));
                        } else {
                            DrawableCompat.setTint(drawable, ContextCompat.getColor(context, R.color.black_90));
                        }
                        textView.setBackground(drawable);
                    }

                    imageView.setImageBitmap(bitmap);
                }
            }
        });

        // Tablets load the thumbnail image at 750x450 and ignore the size chosen above.
        final boolean isTablet = context.getResources().getBoolean(R.bool.isTablet);
        if (isTablet) {
            imageTask.executeOnExecutor(ThreadUtils.getExecutor(), topic.images.thumbnail.getSizeForType("standard", "750x450"), previousKey);
        } else {
            imageTask.executeOnExecutor(ThreadUtils.getExecutor(), topic.images.app.getSizeForType("standard", imageSizeString), previousKey);
        }
        // Stored so the next bind of this card can cancel the load.
        imageView.setTag(imageTask);

        if (!TextUtils.isEmpty(contentItem.title)) {
            titleView.setText(contentItem.title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        //call to action handling
        if (hasCallToAction) {
            textView.setText(topic.callToAction);
            textView.setVisibility(View.VISIBLE);

            // The image is pulled up under the caption by a third of its height, e.g. 120 px gives
            // a top margin of -40; the else branch resets it to 0 because the params persist
            // across rebinds.
            int textViewHeight = context.getResources().getDimensionPixelSize(R.dimen.meme_card_cta_height);
            ((FrameLayout.LayoutParams) imageView.getLayoutParams()).topMargin = -(textViewHeight / 3);
        } else {
            textView.setText("");
            textView.setVisibility(View.GONE);
            ((FrameLayout.LayoutParams) imageView.getLayoutParams()).topMargin = 0;
        }

        //tablet layout shows the content title and subtitle in the card header
        if (isTablet && contentItem.content != null && contentItem.content.title != null) {
            ((TextView) feedCardView.findViewById(R.id.title)).setText(contentItem.content.title);
        }

        if (isTablet && contentItem.content != null && contentItem.content.subtitle != null) {
            ((TextView) feedCardView.findViewById(R.id.subtitle)).setText(contentItem.content.subtitle);
        }

        smarterButton.setTag(topic);
        // INVISIBLE keeps the button's space while the like count loads; the like callback below
        // makes it visible.
        smarterButton.setVisibility(View.INVISIBLE);
        smarterButton.setOnSmarterButtonClickedListener(this);

        // Click handlers are attached only if a listener exists at bind time.
        if (clickListener != null) {
            feedCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The offset passed to the listener is always 0 from this class.
                    clickListener.onCardClicked(topic, contentItem.iso_date, position, 0);
                }
            });

            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onShareClicked(topic, contentItem.iso_date, position, 0);
                }
            });
        }

        //get whether or not user smartered this item
        RecommendsUtils.getInstance().getTopicLikesByIds(new ArrayList<String>(Arrays.asList(topic.a9Id)),
                new RecommendsUtils.SimpleRecommendsListener<ContentApi>() {
                    @Override
                    public void onGetRecommendsForIds(List<ContentApi.RecommendCountItem> likeCountWrapperList, boolean success) {
                        // Like counts also arrive later, so they apply only while the topic id
                        // equals the bound item's id. One id is requested, so the first entry
                        // is the one used.
                        if (likeCountWrapperList != null && success && topic.id.equals(contentItem.content.id)) {
                            smarterButton.setItem(likeCountWrapperList.get(0), topic.slug, topic.contentType);
                            smarterButton.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    @Override
    public void update(Observable observable,  Object data) {
        // Example: rect top 100 and bottom 1000 give bounds 85 and 1150; a card at getTop 0 with
        // height 900 spans 100 to 1000 and counts as viewed, while at getTop 300 its bottom of
        // 1300 fails.
        if (data != null && data instanceof Rect && feedCardView.isAttachedToWindow()) {
            Rect rect = (Rect) data;

            float topThreshHold = rect.top * 0.85f;
            float bottomThreshHold = rect.bottom * 1.15f;
            int top = rect.top + feedCardView.getTop();
            int bottom = top + feedCardView.getHeight();

            // No earlier report is remembered here, so each qualifying update calls onCardViewed
            // again.
            if (top >= topThreshHold && bottom <= bottomThreshHold && clickListener != null) {
                clickListener.onCardViewed(contentItem.content, contentItem.iso_date, position, 0);
            }
        }
    }

    @Override
    public void onLikeChanged(SmarterButton v, boolean smartered) {
        if (clickListener != null) {
            // The topic comes from the button's tag, set during bindContent.
            clickListener.onSmarterClicked((TopicApi) v.getTag(), contentItem.iso_date, position, 0);
        }

        // This local name hides the context field, hence this.context below; position 3 gives
        // "/daily/offset/3/0".
        String context = "/daily/offset/" + position + "/" + 0;
        if (smartered) {
            EventLogger.getInstance(this.context).onContentLiked(contentItem.content, context, "daily", false);
        } else {
            EventLogger.getInstance(this.context).onContentUnliked(contentItem.content, context, "daily", false);
        }
    }

    private void setupGestureDetector() {
        gestureDetector = new GestureDetector(context,  new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down lets the detector keep receiving the events it needs to
                // recognise taps.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap likes only once the button is visible, i.e. after the like count
                // arrived; performClick reports whether a click listener ran.
                return smarterButton != null && (smarterButton.getVisibility() == View.VISIBLE)
                        && smarterButton.performClick();
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Confirmed single taps, which wait out the double-tap window, are forwarded as a
                // click on the whole card.
                return feedCardView.performClick();
            }
        });

        // On phones the first layout pass pins the card's measured size and adds margins to keep
        // the inner card's width to height ratio between 0.65 and 0.72.
        if (!context.getResources().getBoolean(R.bool.isTablet)) {
            feedCardView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) feedCardView.getLayoutParams();
                    int height = feedCardView.getHeight();
                    int width = feedCardView.getWidth();
                    params.height = height;
                    params.width = width;
                    float ratio = ((float) width / height);

                    // Too tall: width 1080 and height 1800 give ratio 0.6, diff 0.05, so
                    // (int)(90.0) / 2 = 45 px top and bottom.
                    if (0.65f > ratio) {
                        float diff = 0.65f - ratio;
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) cardView.getLayoutParams();
                        int margin = (int) (diff * height) / 2;
                        layoutParams.setMargins(0, margin, 0, margin);
                    } else if (0.72f < ratio) {
                        float diff = ratio - 0.72f;
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) cardView.getLayoutParams();
                        int margin = (int) (diff * width) / 2;
                        layoutParams.setMargins(margin, 0, margin, 0);
                    }

                    feedCardView.setSnapToTarget(0);
                    // Removed after the first pass so the size is fixed once rather than on every
                    // layout.
                    feedCardView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches on the image go through the detector, so the image's taps follow the
                // double-tap and single-tap rules above.
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * Receives card events with the position given to setContent and the item's ISO date.
     */
    public interface OnDigestFeedClickListener {
        void onCardViewed(ContentApi item,  String date, int position, int offset);

        void onCardClicked(TopicApi topic, String isoDate, int position, int offset);

        void onShareClicked(TopicApi item, String date, int position, int offset);

        void onSmarterClicked(TopicApi item, String date, int position, int offset);
    }
}
