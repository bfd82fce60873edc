/*
 * Fills one feed slot with a single text-and-image ad fetched from the payload URI of a
 * ZergnetAdApi. newInstance keeps the ad and position in fields. onCreateView creates a
 * ZergnetHolder once, reuses its card as the container, and starts a ZergnetAdTask with this
 * fragment as its listener. onAdsLoaded fills the holder's title, domain, click URL and image from
 * the first returned ad, and the holder's click listener opens that URL.
 */
package com.ralmetec.dailycuriosity.feed;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.ZergnetAd;
import com.ralmetec.dailycuriosity.model.client.ZergnetAdApi;
import com.ralmetec.dailycuriosity.util.BackgroundExecutor;
import com.ralmetec.dailycuriosity.util.ImageLoader;
import com.ralmetec.dailycuriosity.util.ZergnetAds;
import com.ralmetec.dailycuriosity.view.FeedCardView;

import java.util.ArrayList;

public class ZergnetFeedFragment extends BaseFeedFragment implements ZergnetAds.ZergnetAdTask.ZergnetAdListener {
    public static final String TAG = "";
    public ZergnetAdApi zergnetAd;
    public boolean adFilled = true;
    public int position;
    private ZergnetHolder holder;

    @Override
    protected void readArguments(Bundle args) {
    }

    public static ZergnetFeedFragment newInstance(ZergnetAdApi zergnetAd, String zergnetUrl, String todayDate, int position) {
        ZergnetFeedFragment fragment = new ZergnetFeedFragment();
        final Bundle args = new Bundle();
        fragment.position = position;
        fragment.zergnetAd = zergnetAd;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The holder is created once; later onCreateView calls reuse its card but still start a
        // new load.
        if (holder == null) {
            ViewGroup holderView = (ViewGroup) inflater.inflate(R.layout.zergnet_feed_fragment, container, false);
            holder = new ZergnetHolder(holderView);
        }
        this.container = holder.card;

        loadAd();

        return this.container;
    }

    private void loadAd() {
        ZergnetAds.ZergnetAdTask zergnetAdTask = new ZergnetAds.ZergnetAdTask(this);
        // No task runs without a non-empty payload URI, so in that case the card keeps its
        // inflated content and onAdsLoaded is never called.
        if (zergnetAd != null && zergnetAd.payloadUri != null && !zergnetAd.payloadUri.equals("")) {
            zergnetAdTask.execute(zergnetAd.payloadUri);
        }
    }

    @Override
    public void onAdsLoaded(ArrayList<ZergnetAd> zergnetAds) {
        Log.d(TAG, "Finished downloading");
        // Only the first ad is used; an empty list leaves the card as it is.
        if (zergnetAds.size() > 0) {
            getHolder().card.setVisibility(View.VISIBLE);
            ZergnetAd zergnetAd = zergnetAds.get(0);
            // Title and domain are parsed as HTML, so any markup in them renders as styled text.
            getHolder().titleView.setText(Html.fromHtml(zergnetAd.getTitle()));
            getHolder().domainView.setText(Html.fromHtml(zergnetAd.getDomain()));
            // The URL is stored on the holder for its click listener; a null or empty URL makes
            // taps do nothing.
            getHolder().url = zergnetAd.getUrl();
            // The cache key is the ad's target URL with the "zergnet-ad_" prefix, so the image
            // cache entry follows the target URL rather than the image URL.
            String cacheKey = ImageLoader.prefixedKey("zergnet-ad_", zergnetAd.getUrl());
            Log.d(TAG, "Image URL:" + zergnetAd.getImageUrl());
            new ImageLoader.LoadImageTask(this.context, this.getHolder().imageView, 4)
                    .executeOnExecutor(BackgroundExecutor.getExecutor(), zergnetAd.getImageUrl(), cacheKey);
        }
    }

    public ZergnetHolder getHolder() {
        return holder;
    }

    public void setHolder(ZergnetHolder holder) {
        this.holder = holder;
    }

    public static class ZergnetHolder {

        public FeedCardView card;
        public TextView titleView;
        public TextView domainView;
        public ImageView imageView;
        public String url;

        public ZergnetHolder(ViewGroup holderView) {
            this.card = (FeedCardView) holderView;
            bindViews();
        }

        private void bindViews() {
            this.titleView = (TextView) this.card.findViewById(R.id.zergnet_detail_ad_title);
            this.domainView = (TextView) this.card.findViewById(R.id.zergnet_detail_ad_domain);
            this.imageView = (ImageView) this.card.findViewById(R.id.zergnet_image_view);

            this.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The URL is read at click time, so taps before an ad has loaded are ignored.
                    if (ZergnetFeedFragment.ZergnetHolder.this.url != null && !ZergnetFeedFragment.ZergnetHolder.this.url.equals("")) {
                        ZergnetFeedFragment.ZergnetHolder.this.card.getContext().startActivity(new Intent("android.intent.action.VIEW", Uri.parse(ZergnetFeedFragment.ZergnetHolder.this.url)));
                    }
                }
            });
            this.card.setSnapToTarget(0);
        }

    }

}
