/*
 * Shows a horizontally paged carousel of content items, with one position button per page, an
 * optional title, and a timer that turns pages on its own. The items come from newInstance and the
 * size from the arguments; onCreateView themes the layout as tall or short, and setupPager builds
 * the pager, the buttons and the title. Auto-advance is a loop: onResume posts
 * autoAdvanceRunnable, which scrolls one page, and when that scroll settles with no touch,
 * onPageScrollStateChanged posts it again. onPause, any touch and any button tap remove it.
 * currentItem is shared by the buttons, the page listener and the saved state, and onPageSelected
 * updates it.
 */
package com.ralmetec.dailycuriosity.feed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.CuriosityAnalytics;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.TagFeedActivity;
import com.ralmetec.dailycuriosity.TopicActivity;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.util.DeepLinks;
import com.ralmetec.dailycuriosity.util.TextFormats;

import java.util.ArrayList;
import java.util.List;

public class CarouselFragment extends BaseFeedFragment {

    public static final String TAG = "c";

    /**
     * Share of AppConfig.screenShortSide used as the pager height; SHORT_RATIO is 0.2 less, so
     * about 0.6.
     */
    private static float TALL_RATIO = 0.80f;

    private static float SHORT_RATIO = TALL_RATIO - 0.2f;

    /**
     * The items are put in the field, not in the Bundle, so only title, link and size survive
     * recreation. A fragment rebuilt without this factory has null items, which onCreateView turns
     * into an empty list, giving zero pages and zero buttons.
     */
    public static CarouselFragment newInstance(List<ContentApi.ContentItem> items, String title, String titleLink, String size) {
        CarouselFragment fragment = new CarouselFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("titleLink", titleLink);
        args.putString("carouselSize", size);
        fragment.setArguments(args);

        fragment.items = items;

        return fragment;
    }

    private List<ContentApi.ContentItem> items;

    private CarouselPagerAdapter adapter;

    private ViewPager pager;

    private int positionColor;

    private ViewGroup actionsWrapper;

    private TextView titleView;

    private String carouselSize;

    /**
     * Index of the page whose button shows as active. onPageSelected reads it as the previous page
     * before overwriting it, and it is saved and restored across recreation.
     */
    private volatile int currentItem;

    /**
     * True from the first DOWN or MOVE until shortly after release; when the pager settles, it
     * tells a user swipe apart from an auto-advance or a button tap.
     */
    private volatile boolean userTouching;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentItem = 0;
        if (savedInstanceState != null) {
            // Falls back to page 0 when the saved state has no entry.
            currentItem = savedInstanceState.getInt("currentItem", 0);
        }
        userTouching = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Covers a fragment recreated without newInstance, so setupPager and the adapter can call
        // size() without a null check.
        if (items == null) {
            items = new ArrayList<>();
        }

        // choose style
        boolean tall = "tall".equals(carouselSize);
        // Any carouselSize other than "tall", including null, gives the short style.
        int styleRes = tall ? R.style.FeedCarouselStyle_Tall : R.style.FeedCarouselStyle_Short;

        // wrap the context in the carousel style and inflate with it,
        // so the inflated views pick up the style
        Activity activity = getActivity();
        ContextThemeWrapper wrappedContext = new ContextThemeWrapper(activity, styleRes);
        LayoutInflater wrappedInflater = inflater.cloneInContext(wrappedContext);

        // inflate layout
        container = (ViewGroup) wrappedInflater.inflate(
                R.layout.feed_carousel_fragment, parent, false);

        // resolve position color
        TypedValue typedValue = new TypedValue();
        wrappedContext.getTheme().resolveAttribute(R.attr.feedCarouselPositionButtonColor, typedValue, true);
        // The theme attribute must point at a color resource, because its resourceId is passed on
        // as a color id rather than using the resolved data.
        positionColor = ContextCompat.getColor(context, typedValue.resourceId);

        setupPager();

        return container;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (pager != null) {
            // Puts the pager back on the remembered page when the fragment returns to the
            // foreground.
            pager.setCurrentItem(currentItem);
        }

        // Only the first advance is posted here; later ones are posted by pageChangeListener each
        // time an untouched scroll settles.
        handler.postDelayed(autoAdvanceRunnable, 5000);
    }

    @Override
    public void onPause() {
        // Removing the pending runnable breaks the auto-advance loop while the fragment is not
        // visible; onResume starts it again.
        handler.removeCallbacks(autoAdvanceRunnable);

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Reads the live pager position rather than currentItem; pager is assigned in setupPager
        // during onCreateView.
        outState.putInt("currentItem", pager.getCurrentItem());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void readArguments(Bundle args) {
        // onCreateView and setupPager compare this value with "tall" to choose the style, the
        // slide layout and the pager height.
        carouselSize = args.getString("carouselSize");
    }

    private void setupPager() {
        // setup pager
        adapter = new CarouselPagerAdapter(context, getChildFragmentManager());
        pager = (ViewPager) container.findViewById(R.id.feed_carousel_pager);
        pager.setAdapter(adapter);
        // The page is set before pageChangeListener is added, so this first selection does not run
        // the button animation.
        pager.setCurrentItem(currentItem);
        pager.setOnTouchListener(touchListener);
        pager.addOnPageChangeListener(pageChangeListener);

        // setup position buttons
        actionsWrapper = (ViewGroup) container.findViewById(R.id.feed_carousel_actions_wrapper);
        // One button per item, added in order, so child i of actionsWrapper is the button for page
        // i; onPageSelected depends on this match.
        final int size = items.size();
        for (int i = 0; i < size; i++) {
            addPositionButton(i);
        }

        // pager params
        float scale = "tall".equals(carouselSize) ? TALL_RATIO : SHORT_RATIO;
        // The height is screenShortSide scaled and truncated. For example, 1000 gives 800 for tall
        // and 600 for short.
        int pagerHeight = (int) (AppConfig.screenShortSide * scale);

        ViewGroup.LayoutParams lp = pager.getLayoutParams();
        // Only the height is set; the width comes from the layout. For example, a short carousel
        // on a 1080 short side gets (int) (1080 × 0.6) = 648.
        lp.height = pagerHeight;

        // bind title
        titleView = (TextView) container.findViewById(R.id.feed_carousel_title);
        // Three cases: a title with a link becomes clickable, a title without a link moves into
        // its own child fragment, and no title hides the title wrapper.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(TextFormats.fromHtml(title));

            if (!TextUtils.isEmpty(titleLink)) {
                titleView.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openTitleLink();
                            }
                        });
            } else {
                // show the title in its own fragment instead of the title wrapper
                FragmentManager fragments = getChildFragmentManager();
                // commitAllowingStateLoss lets this run from onCreateView even when the state may
                // already be saved.
                fragments
                        .beginTransaction()
                        .replace(
                                R.id.feed_carousel_title_fragment,
                                FeedSectionTitleFragment.newInstance(title))
                        .commitAllowingStateLoss();

                View wrapper = container.findViewById(R.id.feed_carousel_title_wrapper);
                wrapper.setVisibility(View.GONE);
            }
        } else {
            View wrapper = container.findViewById(R.id.feed_carousel_title_wrapper);
            wrapper.setVisibility(View.GONE);
        }
    }

    private void addPositionButton(int position) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        ImageButton button = (ImageButton)
                inflater.inflate(R.layout.feed_carousel_position_button, container, false);

        // The tag carries the page index, and the click handler reads it back to know which page
        // to show.
        button.setTag(position);

        // Only the button matching the restored page starts active; the others keep the default
        // image from the layout.
        if (currentItem == position) {
            button.setImageResource(R.drawable.feed_carousel_step_circle_active);
        }

        button.setColorFilter(positionColor);

        button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Auto-advance stops on a tap. It restarts when the tap's scroll settles,
                        // because userTouching is false then and the settle counts as an
                        // auto-advance, so taps are tracked here and not as swipes.
                        pauseAutoAdvance();

                        int position = (int) button.getTag();

                        pager.setCurrentItem(position, true);

                        // Any failure while looking up the item or tracking, such as an index out
                        // of range or null content, is swallowed so the tap still changes page.
                        try {
                            ContentApi content = items.get(position).content;
                            CuriosityAnalytics tracker = CuriosityAnalytics.getInstance(context);
                            tracker.trackCarouselChanged(content, "tap", position);
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                });

        // The button is inflated with container as the parent for its layout params but is
        // attached to actionsWrapper.
        actionsWrapper.addView(button);
    }

    private void pauseAutoAdvance() {
        handler.removeCallbacks(autoAdvanceRunnable);
    }

    private void advancePage() {
        // Wraps to the first page after the last: with 3 items, currentItem 2 gives 0 and
        // currentItem 1 gives 2.
        int position = currentItem == items.size() - 1 ? 0 : currentItem + 1;
        pager.setCurrentItem(position, true);
    }

    private void openTitleLink() {
        Intent intent = new Intent();
        DeepLinks.parseIntentInto(intent, titleLink.replace("curiosity://", ""));

        // The extras are checked in this order, so a link holding both a video and a topic opens
        // the video.
        if (DeepLinks.hasVideoExtra(intent)) {
            intent.setClass(context, TopicActivity.class);
            intent.putExtra("video", intent.getStringExtra("dl__video"));

        } else if (DeepLinks.hasTopicExtra(intent)) {
            intent.setClass(context, TopicActivity.class);
            intent.putExtra("topic", intent.getStringExtra("dl__topic"));

        } else if (DeepLinks.hasNamespaceTagExtra(intent)) {
            intent.setClass(context, TagFeedActivity.class);
            intent.putExtra(
                    "tagName", intent.getStringExtra("namespaceTag"));
        }

        startActivity(intent);
    }

    private final Runnable autoAdvanceRunnable =
            new Runnable() {
                @Override
                public void run() {
                    // Drops any other pending copy so at most one advance is queued; the next one
                    // is posted when the scroll started by advancePage settles.
                    handler.removeCallbacks(autoAdvanceRunnable);
                    advancePage();
                }
            };

    /**
     * Clears the touch flag after release, so the settle of a swipe is still seen as user driven.
     */
    private final Runnable resetTouchRunnable =
            new Runnable() {
                @Override
                public void run() {
                    userTouching = false;
                }
            };

    private final View.OnTouchListener touchListener =
            new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE:
                            // DOWN and MOVE both mark the touch and cancel any pending advance, so
                            // the timer cannot move the page under the user's finger.
                            userTouching = true;
                            pauseAutoAdvance();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // The 100 ms delay keeps userTouching true while the swipe that ends
                            // on this release settles, so onPageScrollStateChanged treats it as a
                            // swipe.
                            handler.postDelayed(resetTouchRunnable, 100);
                            break;
                    }
                    // return false so the pager still handles the event
                    return false;
                }
            };

    private final ViewPager.SimpleOnPageChangeListener pageChangeListener =
            new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // currentItem still holds the old page here, because it is updated only at the
                    // end of this method.
                    final ImageButton prevButton =
                            (ImageButton) actionsWrapper.getChildAt(currentItem);

                    final ImageButton selectedButton =
                            (ImageButton) actionsWrapper.getChildAt(position);

                    int fadeDuration = 250;
                    int transformDuration = 250;

                    // The old button fades to 0.3 and shrinks to a quarter over 250 ms; the new
                    // button's animation starts in this animator's onAnimationStart, so both run
                    // together.
                    prevButton
                            .animate()
                            .alpha(0.3f)
                            .scaleX(0.25f)
                            .scaleY(0.25f)
                            .setDuration(fadeDuration)
                            .setListener(
                                    new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationStart(Animator animator) {
                                            // The new button starts from the same faded, shrunken
                                            // state that the old one animates toward, then grows
                                            // back to full size.
                                            selectedButton.setAlpha(0.3f);
                                            selectedButton.setScaleX(0.25f);
                                            selectedButton.setScaleY(0.25f);

                                            selectedButton.setImageResource(
                                                    R.drawable.feed_carousel_step_circle_active);

                                            // setListener(null) clears a listener that this view's
                                            // animator may still hold from an earlier time it was
                                            // the previous button, which would otherwise reset it
                                            // to the default image when it ends.
                                            selectedButton
                                                    .animate()
                                                    .alpha(1.0f)
                                                    .scaleX(1.0f)
                                                    .scaleY(1.0f)
                                                    .setDuration(transformDuration)
                                                    .setListener(null);
                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animator) {
                                            // The image is swapped only when the fade ends, and
                                            // the alpha and scale are then reset at once, so the
                                            // button shows at full size with the default image.
                                            prevButton.setImageResource(
                                                    R.drawable.feed_carousel_step_circle_default);

                                            prevButton.setAlpha(1.0f);
                                            prevButton.setScaleX(1.0f);
                                            prevButton.setScaleY(1.0f);
                                        }
                                    });

                    // Updated after the animations are set up, so the old index is used to find
                    // the previous button.
                    currentItem = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // Both swipes and programmatic scrolls pass through SETTLING, so this is the
                    // one place that decides whether to resume auto-advance.
                    if (state == ViewPager.SCROLL_STATE_SETTLING) {
                        // check if user initiated swipe or auto-advance
                        if (!userTouching) {
                            // got auto-advance, continue auto scrolling
                            handler.postDelayed(autoAdvanceRunnable, 5000);
                        } else {
                            // user swiped, run analytics
                            try {
                                // The content is captured from the pager now, but the runnable
                                // below reports currentItem as it is when the runnable runs, after
                                // onPageSelected has updated it.
                                final ContentApi content = items.get(pager.getCurrentItem()).content;

                                if (content != null) {
                                    // resetTouchRunnable was posted at release, no later than this
                                    // one, so with equal 100 ms delays it normally runs first and
                                    // userTouching is false when this check runs. When content is
                                    // null, nothing is posted, so auto-advance is not resumed
                                    // here.
                                    handler.postDelayed(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    CuriosityAnalytics tracker =
                                                            CuriosityAnalytics.getInstance(context);
                                                    tracker.trackCarouselChanged(
                                                            content, "swipe", currentItem);

                                                    // resume auto scrolling once the user has let go
                                                    if (!userTouching) {
                                                        handler.postDelayed(autoAdvanceRunnable, 5000);
                                                    }
                                                }
                                            },
                                            100);
                                }

                            } catch (Exception e) {
                                // ignore
                            }
                        }
                    }
                }
            };

    /**
     * An inner class, so it reads the fragment's items and carouselSize directly; its page count
     * follows the items list.
     */
    public class CarouselPagerAdapter extends FragmentPagerAdapter {

        private final Context context;

        public CarouselPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            this.context = context;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions out of range, or items with null content, get an empty Fragment so the
            // pager still has a page to show.
            if (!items.isEmpty() && position < items.size()) {
                ContentApi content = items.get(position).content;
                if (content != null) {
                    return CarouselSlideFragment.newInstance(content, carouselSize, position);
                }
            }
            return new Fragment();
        }

        @Override
        public int getCount() {
            return items.size();
        }
    }
}
