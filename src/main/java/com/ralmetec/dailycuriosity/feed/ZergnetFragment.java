/*
 * Shows one ad card whose content is downloaded from the payload URI of the ZergnetAdApi given to
 * newInstance. onCreateView builds the ViewHolder once and reuses it on later calls, then starts a
 * ZergnetTask, which reports back through finishDownloading. Only the first ad returned is shown:
 * its title and domain are rendered from HTML, its image loads in the background, and its URL is
 * stored on the holder so that a tap opens it in a browser.
 */
package com.ralmetec.dailycuriosity.feed;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.ralmetec.dailycuriosity.util.ImageUtils;
import com.ralmetec.dailycuriosity.util.ThreadUtils;
import com.ralmetec.dailycuriosity.util.ZergnetUtils;
import com.ralmetec.dailycuriosity.view.FeedCardView;

import java.util.ArrayList;

public class ZergnetFragment extends BaseFeedFragment implements ZergnetUtils.ZergnetTask.OnZergnetTaskListener {
    public static final String TAG = ZergnetFragment.class.getSimpleName();
    private ViewHolder viewHolder;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public ZergnetFragment() { }
    public int position;

    public ZergnetAdApi mZergnetAdApi;

    public boolean filled = true;

    public static ZergnetFragment newInstance(ZergnetAdApi zergnetAdApi, int position) {
        return newInstance(zergnetAdApi, null, null, position);
    }

    public static ZergnetFragment newInstance(ZergnetAdApi zergnetAdApi, String title, String titleLink, int position){
        ZergnetFragment fragment = new ZergnetFragment();
        // The bundle stays empty; the ad source and position live only in fields.
        fragment.setArguments(new Bundle());
        fragment.position = position;
        fragment.mZergnetAdApi = zergnetAdApi;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Because the holder persists across view re-creations, the same card view is returned
        // each time, and the container field points at it.
        if (viewHolder == null) {
            View view = inflater.inflate(R.layout.zergnet_feed_fragment, container, false);
            viewHolder = new ViewHolder((ViewGroup) view);
        }
        this.container = viewHolder.itemView;
        // Fetches ad for banner
        loadAd();
        return this.container;
    }

    private void loadAd() {
        //Ad Loader
        ZergnetUtils.ZergnetTask mZergnetTask = new ZergnetUtils.ZergnetTask(this);
        // The task is created before this check, but nothing runs when the api object or its URI
        // is null or empty, so the card stays as inflated.
        if(mZergnetAdApi == null || mZergnetAdApi.payloadUri == null || mZergnetAdApi.payloadUri.equals("")) {
            return;
        }
        mZergnetTask.execute(mZergnetAdApi.payloadUri);
    }

    @Override
    public void finishDownloading(final ArrayList<ZergnetAd> ads) {
        Log.d(TAG, "Finished downloading");
        // An empty list leaves the card untouched; this is the only place that makes it visible.
        if(ads.size()>0) {
            viewHolder.itemView.setVisibility(View.VISIBLE);
            // Any ads after the first are ignored.
            ZergnetAd curAd = ads.get(0);
            viewHolder.myTextView.setText(Html.fromHtml(curAd.getTitle()));
            viewHolder.mDomainView.setText(Html.fromHtml(curAd.getDomain()));
            viewHolder.url = curAd.getUrl();

            // The cache key combines the "zergnet-ad_" prefix with the ad's click URL, not its
            // image URL.
            String cachekey = ImageUtils.getNetworkCacheKey("zergnet-ad_", curAd.getUrl());
            Log.d(TAG, "Image URL:" + curAd.getImageUrl());
            ImageUtils.BitmapWorkerTask imageTask = new ImageUtils.BitmapWorkerTask(context, getViewHolder().mImageView, 4);
            imageTask.executeOnExecutor(ThreadUtils.getExecutor(), curAd.getImageUrl(), cachekey);
        }
    }

    public ViewHolder getViewHolder(){
        return viewHolder;
    }
    public void setViewHolder(final ViewHolder viewHolder){
        this.viewHolder = viewHolder;
    }

    public static class ViewHolder {
        public FeedCardView itemView;
        public TextView myTextView;
        public TextView mDomainView;
        public ImageView mImageView;
        public String url;

        public ViewHolder(ViewGroup view) {
            this.itemView = (FeedCardView) view;
            bindViews();
        }
        private void bindViews() {
            myTextView = (TextView) itemView.findViewById(R.id.zergnet_detail_ad_title);
            mDomainView = (TextView) itemView.findViewById(R.id.zergnet_detail_ad_domain);
            mImageView = (ImageView) itemView.findViewById(R.id.zergnet_image_view);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps do nothing until finishDownloading stores a non-empty URL.
                    if(url!= null && !url.equals("")){
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        itemView.getContext().startActivity(browserIntent);
                    }
                }
            });
            itemView.setSnapToTarget(0);
        }

    }

    @Override
    protected void readArguments(Bundle args) {
    }
}
