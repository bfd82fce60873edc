/*
 * Fills one feed slot with a sponsored ad view and collapses the slot when no ad is shown.
 * newInstance keeps the ad data and position in fields, not in the arguments. onCreateView builds
 * a NativoHolder once and reuses its card as the inherited container. When
 * NativoUtils.isNativoEnabled() is true, it calls MainApplication.initNativo and passes the
 * position, card, layout and a section string to net.a.a.i.a along with a callback; the returned
 * view is shown only if it carries a tag. Each path that gives up sets adFilled to false and calls
 * hideAd, which hides the card and has the holder recompute the card's height from adFilled.
 */
package com.ralmetec.dailycuriosity.feed;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.MainApplication;
import com.ralmetec.dailycuriosity.NativoArticleHolder;
import com.ralmetec.dailycuriosity.NativoSponsoredContentActivity;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.NativoAdApi;
import com.ralmetec.dailycuriosity.util.NativoUtils;
import com.ralmetec.dailycuriosity.view.FeedCardView;

import net.a.a.m;
import net.sydalor.sdk.y;

public class NativoFeedFragment extends BaseFeedFragment {
    public static final String TAG = "";
    public NativoAdApi nativoAd;
    /**
     * Starts as true. Every path in onCreateView that gives up sets it to false before calling
     * hideAd, so applyHeight collapses the card to zero height.
     */
    public boolean adFilled = true;
    public int position;
    /**
     * Owns the card view and its height rules; see applyHeight.
     */
    private NativoHolder holder;

    /**
     * There is no super call, so the base class's argument reading is skipped; newInstance puts
     * nothing in the Bundle.
     */
    @Override
    protected void readArguments(Bundle args) {
    }

    /**
     * The ad and position live only in fields, so a fragment recreated by the system has a null ad
     * and position 0.
     */
    public static NativoFeedFragment newInstance(NativoAdApi nativoAd, String nativoUrl, String todayDate, int position) {
        NativoFeedFragment fragment = new NativoFeedFragment();
        final Bundle args = new Bundle();
        fragment.position = position;
        fragment.setArguments(args);
        fragment.nativoAd = nativoAd;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The holder is created once per fragment instance, and later calls reuse the same card.
        if (holder == null) {
            ViewGroup holderView = (ViewGroup) inflater.inflate(R.layout.feed_nativo_fragment, container, false);
            holder = new NativoHolder(holderView, nativoAd);
        }
        this.container = holder.card;

        if (NativoUtils.isNativoEnabled()) {
            Activity activity = getActivity();
            MainApplication mainApplication = (MainApplication) activity.getApplication();
            MainApplication.initNativo(activity.getApplicationContext());

            // isSmall() picks between the two section strings; a null ad falls through to the
            // second one.
            String sectionUrl = nativoAd != null && nativoAd.isSmall() ? "sections.example/feed_secondunit" : "sections.example/feed";
            Log.d(TAG, "nativo ads enabled in position! :) " + Integer.toString(position));
            View view = net.a.a.i.a(position, null, this.container, R.layout.nativo_article, sectionUrl, new y() {
                @Override
                public void a(String sectionUrl2, net.a.a.j adContent) {
                    Log.d(TAG, "Received ad!");
                }

                // This callback and the one taking an Exception both mark the slot as unfilled and
                // hide it.
                @Override
                public void b(String sectionUrl2, int position) {
                    Log.d(TAG, "nativo didn't fill, hiding! :(");
                    adFilled = false;
                    hideAd();
                }

                @Override
                public void a(String sectionUrl2, String articleUrl) {
                    // Opens the given article URL with a generic VIEW intent started from the
                    // card's context.
                    NativoFeedFragment.this.container.getContext().startActivity(new Intent("android.intent.action.VIEW", Uri.parse(articleUrl)));
                }

                @Override
                public boolean a(String sectionUrl2, int position) {
                    return true;
                }

                @Override
                public Class a(int viewType, net.a.a.j.a_2 adType) {
                    return null;
                }

                @Override
                public void a(View adView, m adViewCallback, net.a.a.j adContent) {
                }

                @Override
                public void c(String sectionUrl2, int campaignId) {
                    NativoFeedFragment.this.container.getContext().startActivity(new Intent(context, NativoSponsoredContentActivity.class).putExtra("SECTION_URL", sectionUrl2).putExtra("CAMPAIGN_ID", campaignId));
                }

                @Override
                public void a(String url, Exception exception) {
                    Log.d(NativoFeedFragment.TAG, "Nativo failed");
                    adFilled = false;
                    hideAd();
                }
            }, null);
            // A returned view with no tag counts as unfilled: it is not added, and the slot is
            // hidden.
            if (view.getTag() != null) {
                adFilled = true;
                // The card may be reused from an earlier onCreateView, so its old ad view goes
                // first.
                this.container.removeAllViews();
                this.container.addView(view);
                this.container.setVisibility(View.VISIBLE);
            } else {
                adFilled = false;
                hideAd();
            }
            RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.layout);

        } else {
            Log.d(TAG, "nativo ads disabled in position! :( " + Integer.toString(position));
            adFilled = false;
            hideAd();
        }

        return this.container;
    }

    /**
     * INVISIBLE keeps the card in the layout, so the zero height from applyHeight(false) is what
     * collapses the slot. If adFilled were still true, the card would keep its full height and
     * show nothing.
     */
    public void hideAd() {
        this.container.setVisibility(View.INVISIBLE);
        getHolder().applyHeight(adFilled);
    }

    public NativoHolder getHolder() {
        return holder;
    }

    public void setHolder(NativoHolder holder) {
        this.holder = holder;
    }

    /**
     * Wraps the inflated card and keeps the ad data so applyHeight can pick the small-ad height.
     */
    public static class NativoHolder {
        public FeedCardView card;
        public NativoArticleHolder adSlot;
        public NativoAdApi nativoAd;

        public NativoHolder(ViewGroup holderView, NativoAdApi nativoAd) {
            this.card = (FeedCardView) holderView;

            this.adSlot = null;
            this.nativoAd = nativoAd;
            setUp();

        }

        private void setUp() {
            // Starts at the filled height, so the slot has its size before any ad result arrives.
            applyHeight(true);
            this.card.setSnapToTarget(0);
        }

        /**
         * Heights in dp are converted to pixels by multiplying by the density and adding 0.5 for
         * rounding; for example, 325 dp at density 2.0 gives (int) 650.5 = 650 px. When enabled is
         * false, the height is 0.
         */
        void applyHeight(boolean enabled) {
            final float scale = card.getContext().getResources().getDisplayMetrics().density;

            int h = 0;
            if (enabled) {
                if (nativoAd != null && nativoAd.displayType != null && nativoAd.displayType.equals("small")) {
                    h = (int) (325 * scale + 0.5f);
                } else {
                    // Tablets use a fixed 500 dp. Phones use the long screen side minus the bottom
                    // navigation, the toolbar and twice the card margin, capped at 500 dp. For
                    // example, 1920 - 150 - 150 - 2 * 20 = 1580 px is capped to 1000 px at density
                    // 2.0.
                    if (card.getResources().getBoolean(R.bool.isTablet)) {
                        h = (int) (500 * scale + 0.5f);
                    } else {
                        Resources resources = card.getContext().getResources();
                        int height = AppConfig.screenShortSide;
                        int screenHeight = AppConfig.screenLongSide;
                        int toolbarHeight = resources.getDimensionPixelSize(R.dimen.feed_daily_toolbar_height);
                        int navigationHeight = resources.getDimensionPixelSize(R.dimen.bottom_navigation_height);
                        int actionsHeight = resources.getDimensionPixelSize(R.dimen.meme_card_actions_height);
                        int cardMargin = resources.getDimensionPixelSize(R.dimen.feed_daily_meme_card_margin);
                        int marginB = resources.getDimensionPixelSize(R.dimen.meme_card_marginBottom);
                        h = screenHeight - navigationHeight - toolbarHeight - cardMargin * 2;
                        int maxHeight = (int) (500 * scale + 0.5f);
                        if (h > maxHeight) {
                            h = maxHeight;
                        }
                    }
                }
            }

            // If the card has no layout params yet, no height is applied.
            ViewGroup.LayoutParams lp = card.getLayoutParams();

            // Setting the params again asks for a layout, so a height changed by a late fill result
            // applies at once.
            if (lp != null) {
                lp.height = h;
                card.setLayoutParams(lp);
            }
        }

    }
}
