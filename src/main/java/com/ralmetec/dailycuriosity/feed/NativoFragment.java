/*
 * Hosts one sponsored ad slot in the feed through the ad SDK. onCreateView sets up the SDK through
 * the application, picks an ad unit by the ad's size, requests a view for the fragment's position
 * and shows it only if the returned view carries a tag. Otherwise, and whenever the SDK later
 * reports no fill or a failure, filled becomes false and hideMe shrinks the card. The ViewHolder
 * turns filled and the ad's display type into the card's height, so hideMe and showMe apply the
 * height again each time they change visibility.
 */
package com.ralmetec.dailycuriosity.feed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.MainApplication;
import com.ralmetec.dailycuriosity.NativoNativeAd;
import com.ralmetec.dailycuriosity.NativoSponsoredContentActivity;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.NativoAdApi;
import com.ralmetec.dailycuriosity.util.NativoUtils;
import com.ralmetec.dailycuriosity.view.FeedCardView;

import net.sydalor.sdk.NativoSDK;
import net.sydalor.sdk.NtvAdData;
import net.sydalor.sdk.NtvBaseInterface;
import net.sydalor.sdk.NtvSectionAdapter;

public class NativoFragment extends BaseFeedFragment {

    public static final String TAG = NativoFragment.class.getSimpleName();

    private ViewHolder viewHolder;
    public NativoAdApi mNativoAdApi;
    public int position;

    /**
     * Starts true and turns false when ads are disabled, the view has no tag, or the SDK reports
     * no fill or a failure; false collapses the card's height to 0.
     */
    public boolean filled = true;

    public static NativoFragment newInstance(NativoAdApi nativoAdApi, int position) {
        return newInstance(nativoAdApi, null, null, position);
    }

    /**
     * The section title and subtitle are ignored and the arguments stay empty; the position and ad
     * live only in fields, so a re-created instance has neither.
     */
    public static NativoFragment newInstance(NativoAdApi nativoAdApi, String sectionTitle, String sectionSubtitle, int position) {
        NativoFragment fragment = new NativoFragment();
        Bundle args = new Bundle();
        fragment.position = position;
        fragment.setArguments(args);
        fragment.mNativoAdApi = nativoAdApi;
        return fragment;
    }

    /**
     * Nothing to restore, because newInstance writes no arguments.
     */
    @Override
    protected void readArguments(Bundle arguments) {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The card root is inflated once and reused on later calls.
        if (viewHolder == null) {
            ViewGroup insertPoint = (ViewGroup) inflater.inflate(R.layout.feed_nativo_fragment, container, false);
            viewHolder = new ViewHolder(insertPoint, mNativoAdApi);
        }

        this.container = viewHolder.itemView;

        final RelativeLayout nativoFrameLayout;
        View nativoAdView;

        if (NativoUtils.isNativoEnabled()) {

            Activity activity = getActivity();
            MainApplication application = ((MainApplication) activity.getApplication());
            // The SDK is set up on every onCreateView, before any view is requested.
            application.setupNativoSDK(activity.getApplicationContext());

            String adNetworkId = "androidapp.ralmetec.com/feed";
            // Small ads use the secondary ad unit; all others use the main feed unit.
            if (mNativoAdApi != null && mNativoAdApi.isSmall()) {
                adNetworkId = "androidapp.ralmetec.com/feed_secondunit";
            }

            Log.d(TAG, "nativo ads enabled in position! :) " + Integer.toString(position));

            nativoAdView = NativoSDK.getView(position,
                    null,
                    this.container,
                    R.layout.nativo_article,
                    adNetworkId,
                    new NtvSectionAdapter() {
                        @Override
                        public void onReceiveAd(String sectionUrl, NtvAdData ntvAdData) {
                            Log.d(TAG, "Received ad!");
                        }

                        @Override
                        public void needsReloadDataSource(String sectionUrl, int indexofAd) {
                            Log.d(TAG, "nativo didn't fill, hiding! :(");
                            filled = false;
                            hideMe();
                        }

                        @Override
                        public void needsDisplayLandingPage(String sectionUrl, int campaignId) {
                            // Landing pages open in-app with the section URL and campaign id,
                            // started from the container's context.
                            Context c = NativoFragment.this.container.getContext();
                            Intent intent = new Intent(context, NativoSponsoredContentActivity.class)
                                    .putExtra("SECTION_URL", sectionUrl)
                                    .putExtra("CAMPAIGN_ID", campaignId);
                            c.startActivity(intent);
                        }

                        @Override
                        public void needsDisplayClickOutURL(String sectionUrl, String targetUrl) {
                            Context c = NativoFragment.this.container.getContext();
                            // Click-outs hand the target URL to any app that can view it.
                            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl)));
                        }

                        @Override
                        public boolean shouldPlaceAdAtIndex(String sectionUrl, int index) {
                            return true;
                        }

                        @Override
                        public void hasbuiltView(View adView, NtvBaseInterface ntvBaseInterface, NtvAdData ntvAdData) {
                        }

                        @Override
                        public Class registerLayoutClassForIndex(int layoutIndex, NtvAdData.NtvAdTemplateType ntvAdTemplateType) {
                            return null;
                        }

                        @Override
                        public void onFail(String sectionUrl, Exception e) {
                            Log.d(TAG, "Nativo failed");
                            filled = false;
                            hideMe();
                        }
                    }, null
            );

            // A tag on the returned view is taken as the fill signal; without one the slot is
            // hidden.
            Object adFilled = nativoAdView.getTag();

            if (adFilled != null) {
                filled = true;
                // The card may be reused from an earlier onCreateView, so its old ad view goes
                // first.
                this.container.removeAllViews();
                this.container.addView(nativoAdView);
                this.container.setVisibility(View.VISIBLE);
            } else {
                filled = false;
                hideMe();
            }

            nativoFrameLayout = (RelativeLayout) nativoAdView.findViewById(R.id.layout);

        } else {
            // With ads disabled, the slot is hidden at zero height.
            Log.d(TAG, "nativo ads disabled in position! :( " + Integer.toString(position));
            filled = false;
            hideMe();
        }

        return this.container;
    }

    /**
     * INVISIBLE alone would keep the card's space, so the height is applied again; with filled
     * false it drops to 0.
     */
    public void hideMe() {
        container.setVisibility(View.INVISIBLE);
        getViewHolder().updateHeight(filled);
    }

    /**
     * Restores visibility, but if filled is false the height stays 0, so the card remains empty.
     */
    public void showMe() {
        container.setVisibility(View.VISIBLE);
        getViewHolder().updateHeight(filled);
    }

    public ViewHolder getViewHolder() {
        return viewHolder;
    }

    public void setViewHolder(ViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    public static class ViewHolder {
        public FeedCardView itemView;
        public NativoNativeAd nativeAd;
        public NativoAdApi nativoAdApi;

        public ViewHolder(ViewGroup itemView, NativoAdApi nativoAdApi) {
            this.itemView = (FeedCardView) itemView;
            this.nativeAd = null;
            this.nativoAdApi = nativoAdApi;
            initHeight();
        }

        /**
         * Assumes an ad at first, so the card reserves its full height before the SDK answers.
         */
        private void initHeight() {

            updateHeight(true);
            itemView.setSnapToTarget(0);
        }

        /**
         * Heights are dp times density plus 0.5, truncated to round to the nearest pixel. Example
         * at density 2: small ads get 650 px and tablets 1000 px. A phone with a 1920 px long
         * side, 112 px bottom bar, 112 px toolbar and 32 px margins gets 1920 - 112 - 112 - 64 =
         * 1632, capped to 1000.
         */
        void updateHeight(boolean hasAd) {

            float scale = itemView.getContext().getResources().getDisplayMetrics().density;

            int adHeightPixels = 0;

            // Only the display type "small" gets the short height; any other value falls to the
            // tablet or phone rules.
            if (hasAd && nativoAdApi != null && nativoAdApi.displayType != null && nativoAdApi.displayType.equals("small")) {
                adHeightPixels = (int) (325 * scale + 0.5f);
            } else if (hasAd) {
                if (itemView.getResources().getBoolean(R.bool.isTablet)) {
                    adHeightPixels = (int) (500 * scale + 0.5f);
                } else {

                    Resources res = itemView.getContext().getResources();
                    int screenWidth = AppConfig.screenShortSide;
                    int screenHeight = AppConfig.screenLongSide;
                    int toolbarHeight = res.getDimensionPixelSize(R.dimen.feed_daily_toolbar_height);

                    int bottomNavigationBarHeight = res.getDimensionPixelSize(R.dimen.bottom_navigation_height);
                    int memeActionsHeight = res.getDimensionPixelSize(R.dimen.meme_card_actions_height);

                    int memeMargins = res.getDimensionPixelSize(R.dimen.feed_daily_meme_card_margin);
                    int memeCardMarginBottom = res.getDimensionPixelSize(R.dimen.meme_card_marginBottom);

                    adHeightPixels = screenHeight - bottomNavigationBarHeight - toolbarHeight - (memeMargins * 2);

                    // cap the height at 500dp
                    int defaultDPLayoutHeight = (int) (500 * scale + 0.5f);
                    if (adHeightPixels > defaultDPLayoutHeight) {
                        adHeightPixels = defaultDPLayoutHeight;
                    }
                }
            }
            ViewGroup.LayoutParams nativoLayout = itemView.getLayoutParams();

            // Setting the params again asks for a layout, so a height changed by a late fill result
            // applies at once. Null params leave the height unchanged.
            if (nativoLayout != null) {
                nativoLayout.height = adHeightPixels;
                itemView.setLayoutParams(nativoLayout);
            }
        }
    }
}
