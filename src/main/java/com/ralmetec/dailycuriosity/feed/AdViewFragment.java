/*
 * Builds a feed card around one PublisherAdView. newInstance packs the ad data into arguments,
 * readArguments unpacks them into fields, and onCreateView inflates or reuses the card and calls
 * attachAdView. The first time, attachAdView creates and requests the ad through loadAd, then
 * inserts it into the card. The remote flag dfp_enable_ad_units decides whether the card is built
 * at all or hidden. The ad view stays in a field across view recreations, so onResume, onPause and
 * onDestroy forward the lifecycle to it, and FeedAdListener shows or hides the card as loads
 * succeed or fail.
 */
package com.ralmetec.dailycuriosity.feed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.EventLogger;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.EmbeddedAdApi;
import com.ralmetec.dailycuriosity.util.RemoteConfigManager;
import com.ralmetec.dailycuriosity.view.FeedCardView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.ArrayList;

/**
 * Feed card that shows one ad unit. BaseFeedFragment.onCreate calls readArguments only when
 * arguments exist, so the fields below are filled from newInstance before onCreateView runs only
 * for fragments built with arguments.
 */
public class AdViewFragment extends BaseFeedFragment {
    /*
    Fragment used to represent an ad unit in a PublisherAdView
     */

    public static final String TAG = AdViewFragment.class.getSimpleName();

    /**
     * These keys are shared by newInstance and readArguments; renaming a key on one side only
     * makes that value come back empty.
     */
    public static final String ARG_TITLE = "adTitle";
    public static final String ARG_SUBTITLE = "adSubtitle";
    public static final String ARG_POSITION = "adPosition";
    public static final String ARG_UNIT_ID = "adUnitId";
    public static final String ARG_SIZE = "adSize";
    public static final String ARG_TARGETING = "adTargeting";

    private PublisherAdView publisherAdView;
    /**
     * Entry 0 is the width and entry 1 the height, as returned by getBestSizeForWidth; a width of
     * 0 selects the square card-sized ad.
     */
    private ArrayList<Integer> adSizes;
    private int position;
    private String adUnitId;
    private Bundle targeting;
    private String title;
    private String subtitle;

    /**
     * This can be supplied from outside through setViewHolder; onCreateView inflates a new card
     * only while this is null.
     */
    private ViewHolder viewHolder;

    public AdViewFragment() {}

    public static AdViewFragment newInstance(EmbeddedAdApi data, int position) {
        return newInstance(data, null, null, position);
    }

    /**
     * Title and subtitle may be null, as the shorter overload passes; onCreateView treats null
     * like empty text and hides that view.
     */
    public static AdViewFragment newInstance(EmbeddedAdApi data, String title, String subtitle, int position) {
        AdViewFragment fragment = new AdViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_SUBTITLE, subtitle);
        args.putInt(ARG_POSITION, position);
        args.putString(ARG_UNIT_ID, data.unitId);
        // The list is read back by index, so its order must stay width first, then height.
        args.putIntegerArrayList(ARG_SIZE, data.getBestSizeForWidth());
        args.putBundle(ARG_TARGETING, data.targeting);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called only from attachAdView, when no ad view exists yet and after onCreateView has set the
     * view holder. It builds the view, picks its size, adds targeting and starts the request, but
     * does not place the ad in the layout.
     */
    private void loadAd() {
        // This raises the priority of whichever thread calls it, and the raised priority stays in
        // effect after the method returns.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
        // Add AdSizes (already sorted by size)
        AdSize finalSize;
        int width = adSizes.get(0);
        int height = adSizes.get(1);
        // Width 0 gives a square ad. 320x50 maps to BANNER and 320x100 to LARGE_BANNER. Any other
        // 320 height, and every other width, uses the listed size as is, so [300, 250] falls to
        // default and requests 300x250.
        switch (width) {
            // Square ad sized to the meme card
            case 0:
                // Constrain ad size to match image size
                int maxWidth = (int) (context.getResources().getDimensionPixelSize(R.dimen.meme_card_maxWidth) / AppConfig.scale);
                finalSize = new AdSize(maxWidth, maxWidth);
                // Set title/subtitle visibility
                if (viewHolder != null) {
                    viewHolder.titleView.setVisibility(View.GONE);
                    viewHolder.subtitleView.setVisibility(View.GONE);
                }
                break;
            case 320:
                if (height == 50) {
                    finalSize = AdSize.BANNER;
                } else if (height == 100) {
                    finalSize = AdSize.LARGE_BANNER;
                    break;
                } else {
                    finalSize = new AdSize(width, height);
                }
                break;
            default:
                finalSize = new AdSize(width, height);
        }
        publisherAdView = new PublisherAdView(context);
        // With unit id "a" and position 4, the tag is "adview:a:4".
        publisherAdView.setTag("adview:" + adUnitId + ":" + position);
        publisherAdView.setAdUnitId(adUnitId);
        publisherAdView.setAdSizes(finalSize);
        publisherAdView.setAdListener(new FeedAdListener());
        publisherAdView.setBackgroundColor(Color.GRAY);

        // Setup targeting params
        PublisherAdRequest.Builder adRequestBuilder = new PublisherAdRequest.Builder();
        if (targeting != null) {
            for (String key : targeting.keySet()) {
                // List values use the list overload. Any other value is read with getString, which
                // returns null for a value that is not a String.
                if (targeting.get(key) instanceof ArrayList) {
                    adRequestBuilder.addCustomTargeting(key, targeting.getStringArrayList(key));
                } else {
                    adRequestBuilder.addCustomTargeting(key, targeting.getString(key));
                }
            }
        }
        publisherAdView.loadAd(adRequestBuilder.build());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The flag is read each time the view is created, so a changed value takes effect on the
        // next creation.
        boolean adUnitsEnabled = RemoteConfigManager.getInstance().getRemoteConfig().getBoolean("dfp_enable_ad_units");

        // Initialize view holder and root view
        if (viewHolder == null) {
            ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.feed_adview_fragment, container, false);
            viewHolder = new ViewHolder(rootView);
        }
        // container must point at this card's root before attachAdView and the listener callbacks
        // use it.
        this.container = viewHolder.itemView;

        if (adUnitsEnabled) {
            // Add bottom view divider
            if (showDivider) {
                addBottomDivider(inflater, container);
            }

            // Must come after this.container is assigned, because the ad view is added into this.container.
            attachAdView();
            // With no sizes, attachAdView has already hidden the card, so the text views are left
            // untouched.
            if (adSizes == null || adSizes.isEmpty()) {
                return this.container;
            }

            boolean noSubtitle = true;
            // Set title/subtitle content and visibility
            if (adSizes.get(0) > 0) {
                TextView titleView = viewHolder.titleView;
                if (!TextUtils.isEmpty(title)) {
                    titleView.setText(title);
                    titleView.setVisibility(View.VISIBLE);
                } else {
                    titleView.setVisibility(View.GONE);
                }
                TextView subtitleView = viewHolder.subtitleView;
                if (!TextUtils.isEmpty(subtitle)) {
                    subtitleView.setText(subtitle);
                    subtitleView.setVisibility(View.VISIBLE);
                    noSubtitle = false;
                } else {
                    subtitleView.setVisibility(View.GONE);
                }
            } else {
                viewHolder.titleView.setVisibility(View.GONE);
                viewHolder.subtitleView.setVisibility(View.GONE);
            }

            // These params replace the ones set in attachAdView, keeping centre gravity and adding
            // a bottom margin. This applies when the subtitle is empty or the card is the square
            // one.
            if (noSubtitle) {
                // Add margin to ad when no subtitle is present
                Resources res = context.getResources();
                int marginDp = res.getDimensionPixelSize(R.dimen.meme_card_marginBottom);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 0, marginDp);
                params.gravity = Gravity.CENTER;
                publisherAdView.setLayoutParams(params);
            }
        } else {
            // With the flag off, the card is hidden and no ad view is created or requested.
            this.container.setVisibility(View.GONE);
        }
        return this.container;
    }

    @Override
    protected void readArguments(Bundle args) {
        // Keys missing from the bundle come back as null, or 0 for the position.
        title = args.getString(ARG_TITLE);
        subtitle = args.getString(ARG_SUBTITLE);
        position = args.getInt(ARG_POSITION);
        adUnitId = args.getString(ARG_UNIT_ID);
        adSizes = args.getIntegerArrayList(ARG_SIZE);
        targeting = args.getBundle(ARG_TARGETING);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public ViewHolder getViewHolder() {
        return viewHolder;
    }

    /**
     * A holder set here is used by onCreateView instead of a freshly inflated card, and
     * attachAdView detaches whatever ad view it held before.
     */
    public void setViewHolder(ViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    /**
     * Makes the holder's card contain this fragment's ad view. If the holder already holds this ad
     * and it is attached, nothing changes. Otherwise the old ad is removed from its parent, this
     * fragment's ad is created if needed, and it is moved into the container.
     */
    private void attachAdView() {
        // Reset view holder ad views
        if (viewHolder.adView != null) {
            // If ad view instances do not match, remove view(s)
            if (!viewHolder.adView.equals(publisherAdView) || publisherAdView.getParent() == null) {
                ViewGroup oldViewParent= (ViewGroup) viewHolder.adView.getParent();
                if (oldViewParent != null) {
                    oldViewParent.removeView(viewHolder.adView);
                }
            } else {
                return;
            }
        }

        if (adSizes != null && !adSizes.isEmpty()) {
            // Load ad if necessary
            if (publisherAdView == null) {
                loadAd();
            }

            // Remove the ad from any previous parent before adding it
            ViewGroup parent = (ViewGroup) publisherAdView.getParent();
            if (parent != null) {
                parent.removeView(publisherAdView);
            }
            LinearLayout.LayoutParams adLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            adLayoutParams.gravity = Gravity.CENTER;
            // Index 1 places the ad after the container's first child, so the layout must already
            // have at least one child there, or addView throws.
            container.addView(publisherAdView, 1, adLayoutParams);
            viewHolder.adView = publisherAdView;
        } else {
            container.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The field is null before the first attach and after onDestroy.
        if (publisherAdView != null) {
            publisherAdView.resume();
        }
    }

    @Override
    public void onPause() {
        if (publisherAdView != null) {
            publisherAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (publisherAdView != null) {
            // Clearing the field makes a later onCreateView call loadAd again and request a fresh
            // ad.
            publisherAdView.destroy();
            publisherAdView = null;
        }
        super.onDestroy();
    }

    public static class ViewHolder {
        public FeedCardView itemView;
        public TextView titleView;
        public TextView subtitleView;
        public PublisherAdView adView;

        public ViewHolder(ViewGroup rootView) {
            // The root of feed_adview_fragment must be a FeedCardView, or this cast fails.
            itemView = (FeedCardView) rootView;
            titleView = (TextView) rootView.findViewById(R.id.feed_adview_title);
            subtitleView = (TextView) rootView.findViewById(R.id.feed_adview_subtitle);
            adView = null;
            configureLayout();
        }

        private void configureLayout() {
            Context context = itemView.getContext();
            // Left margin offset of the card
            int offset = context.getResources().getDimensionPixelSize(R.dimen.margin_base_h);
            itemView.setSnapToTarget(0);
            LinearLayout.LayoutParams adLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The card spans the parent's width, shifted by the left offset.
            adLayoutParams.setMargins(offset, 0, 0, 0);
            adLayoutParams.gravity = Gravity.CENTER;
            itemView.setLayoutParams(adLayoutParams);
            itemView.postInvalidate();
        }
    }

    /**
     * As an inner class, the listener reads the fragment's container and context at the moment
     * each callback runs.
     */
    public class FeedAdListener extends AdListener {
        @Override
        public void onAdClosed() {
            super.onAdClosed();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // container is null before onCreateView. A failed load hides the whole card, and a
            // later successful load makes it visible again.
            if (container != null) {
                container.setVisibility(View.GONE);
            }
            EventLogger.getInstance(context).onDailyAdFailed();
            super.onAdFailedToLoad(errorCode);
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            // A successful load shows the card again, undoing an earlier hide from a failed load,
            // and the load is logged.
            if (container != null) {
                container.setVisibility(View.VISIBLE);
            }
            EventLogger.getInstance(context).onDailyAdLoaded();
        }
    }
}
