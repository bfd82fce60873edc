/*
 * Shows one Google Ad Manager banner (PublisherAdView) inside a detail page. newInstance stores
 * the slug, optional title and subtitle, ad unit id, size list and targeting in the arguments, and
 * onCreate reads them back into fields. onCreateView shows the ad block only when the remote
 * config flag "dfp_enable_ad_units" is true, fills the headers, and calls loadAd to build the view
 * and send the request. FeedAdListener shows the block when an ad loads and hides it when loading
 * fails, reporting both to analytics under the slug. The lifecycle methods pass resume, pause and
 * destroy on to the ad view.
 */
package com.ralmetec.dailycuriosity.detail;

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

import com.ralmetec.dailycuriosity.CuriosityAnalytics;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.EmbeddedAdApi;
import com.ralmetec.dailycuriosity.util.RemoteConfigManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.ArrayList;

public class EmbeddedAdFragment extends BaseDetailFragment {
    public static final String TAG = EmbeddedAdFragment.class.getSimpleName();

    /**
     * Argument keys; every value that onCreate reads comes only from these Bundle entries.
     */
    public static final String ARG_UNIT_ID = "adUnitId";
    public static final String ARG_TARGETING = "adTargeting";
    public static final String ARG_SIZE = "adSize";
    public static final String ARG_TITLE = "adTitle";
    public static final String ARG_SUBTITLE = "adSubtitle";
    public static final String ARG_SLUG = "slug";

    private String adUnitId;
    private String adTitle;
    private String adSubtitle;
    private String slug;
    private ArrayList<Integer> adSize;
    private Bundle adTargeting;
    private ViewGroup adContainer;
    private PublisherAdView adView;

    public static EmbeddedAdFragment newInstance(ContentApi api, EmbeddedAdApi embeddedAd) {
        return newInstance(api, embeddedAd, null, null);
    }

    /**
     * Title and subtitle may be null; the matching headers are then hidden with GONE.
     */
    public static EmbeddedAdFragment newInstance(ContentApi api, EmbeddedAdApi embeddedAd, String title, String subtitle) {
        EmbeddedAdFragment fragment = new EmbeddedAdFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SLUG, api.slug);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_SUBTITLE, subtitle);
        args.putString(ARG_UNIT_ID, embeddedAd.unitId);
        // The size list is expected as [width, height]; loadAd reads element 0 as the width and
        // element 1 as the height.
        args.putIntegerArrayList(ARG_SIZE, embeddedAd.getBestSizeForWidth());
        args.putBundle(ARG_TARGETING, embeddedAd.targeting);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            slug = getArguments().getString(ARG_SLUG);
            adTitle = getArguments().getString(ARG_TITLE);
            adSubtitle = getArguments().getString(ARG_SUBTITLE);
            adUnitId = getArguments().getString(ARG_UNIT_ID);
            adSize = getArguments().getIntegerArrayList(ARG_SIZE);
            adTargeting = getArguments().getBundle(ARG_TARGETING);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The flag is read each time the view is created, so a changed remote value applies on the
        // next view creation.
        boolean enableAds = RemoteConfigManager.getInstance().getRemoteConfig().getBoolean("dfp_enable_ad_units");
        // An ad view left from an earlier onCreateView is destroyed first, so the fragment holds
        // at most one live ad view.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        adContainer =  (ViewGroup) inflater.inflate(R.layout.feed_adview_fragment, container, false);
        if (enableAds) {
            TextView adHeader = (TextView) adContainer.findViewById(R.id.feed_adview_title);
            if (!TextUtils.isEmpty(adTitle)) {
                adHeader.setText(adTitle);
                adHeader.setVisibility(View.VISIBLE);
            } else {
                adHeader.setVisibility(View.GONE);
            }

            TextView adSubheader = (TextView) adContainer.findViewById(R.id.feed_adview_subtitle);
            if (!TextUtils.isEmpty(adSubtitle)) {
                adSubheader.setText(adSubtitle);
                adSubheader.setVisibility(View.VISIBLE);
            } else {
                adSubheader.setVisibility(View.GONE);
            }

            loadAd();

        } else {
            adContainer.setVisibility(View.GONE);
        }

        return adContainer;
    }

    private void loadAd() {
        // With no size, no ad view is built and no request is sent; the block just stays hidden.
        if (adSize == null || adSize.isEmpty()) {
            adContainer.setVisibility(View.GONE);
        } else {
            int width = adSize.get(0);
            int height = adSize.get(1);
            AdSize bestSize;
            // 320x50 maps to the standard BANNER, 320x100 to LARGE_BANNER, and any other pair such
            // as 300x250 becomes a custom AdSize(300, 250).
            if (width == 320) {
                if (height == 50)
                    bestSize = AdSize.BANNER;
                else if (height == 100)
                    bestSize = AdSize.LARGE_BANNER;
                else
                    bestSize = new AdSize(width, height);
            } else {
                bestSize =  new AdSize(width, height);
            }
            adView = new PublisherAdView(context);
            adView.setAdSizes(bestSize);
            adView.setAdUnitId(adUnitId);
            adView.setAdListener(new FeedAdListener());
            adView.setBackgroundColor(Color.GRAY);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            // The bottom margin equals the container's bottom padding, so the ad keeps the same
            // gap below it as the rest of the block.
            lp.bottomMargin = adContainer.getPaddingBottom();

            // The ad is inserted at child index 1, so the inflated layout must already have at
            // least one child.
            adContainer.addView(adView, 1, lp);

            PublisherAdRequest.Builder adRequest = new PublisherAdRequest.Builder();
            if (adTargeting != null) {
                for (String key : adTargeting.keySet()) {
                    // ArrayList values are sent as multi-value targeting; any other value is read
                    // as a single string.
                    if (adTargeting.get(key) instanceof ArrayList) {
                        adRequest.addCustomTargeting(key, adTargeting.getStringArrayList(key));
                    } else {
                        adRequest.addCustomTargeting(key, adTargeting.getString(key));
                    }
                }
            }
            adView.loadAd(adRequest.build());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        // The ad is paused before super.onPause, and destroyed before super.onDestroy below, so it
        // stops while the fragment is still in its current state.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Only the load and fail callbacks add behaviour; the others just call the base class.
     */
    public class FeedAdListener extends AdListener {
        @Override
        public void onAdClosed() {
            super.onAdClosed();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            // adContainer is null until onCreateView has run, so the listener checks it before
            // changing visibility.
            if (adContainer != null) {
                adContainer.setVisibility(View.GONE);
            }
            CuriosityAnalytics.getInstance(context).trackDetailAdFailed(slug);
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
            if (adContainer != null) {
                adContainer.setVisibility(View.VISIBLE);
                // postInvalidate asks for a redraw of the block once the loaded ad has made it
                // visible.
                adContainer.postInvalidate();
            }
            CuriosityAnalytics.getInstance(context).trackDetailAdLoaded(slug);
        }
    }
}
