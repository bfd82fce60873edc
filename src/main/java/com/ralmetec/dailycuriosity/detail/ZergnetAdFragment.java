/*
 * Builds a grid of recommendation tiles from ZergnetAd items. onCreateView inflates the container;
 * addAdItems then fills two row views inside it. For each ad it makes a tile whose image loads on
 * the background executor, shows the title and domain rendered from HTML, and opens the ad's link
 * when clicked.
 */
package com.ralmetec.dailycuriosity.detail;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.ZergnetAd;
import com.ralmetec.dailycuriosity.util.BackgroundExecutor;
import com.ralmetec.dailycuriosity.util.ImageLoader;

import java.util.ArrayList;

public class ZergnetAdFragment extends BaseDetailFragment {

    public static final  String TAG = "ZergnetAdFragment";
    private LayoutInflater inflater;

    public static ZergnetAdFragment newInstance() {
        return new ZergnetAdFragment();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for addAdItems, which must therefore run after onCreateView.
        this.inflater = inflater;
        contentView = (ViewGroup) inflater.inflate(R.layout.zergnet_ad_fragment, null);
        return contentView;
    }

    public void addAdItems(ArrayList<ZergnetAd> zergnetAds) {
       Log.d("adding zerg grid","follow up on grid");
        ViewGroup row = (ViewGroup) contentView.findViewById(R.id.zergnet_item_row_1);
        int count = 0;
        for (ZergnetAd zAd : zergnetAds) {
            View item = inflater.inflate(R.layout.zergnet_item_fragment, row, false);
            ImageView image = (ImageView) item.findViewById(R.id.zergnet_item_image_view);
            // The cache key is the title with every non-alphanumeric character removed, so "Cats &
            // Dogs!" gives "CatsDogs" before the prefix is added; titles that differ only in
            // punctuation or spaces therefore share one cached image.
            String cacheKey = ImageLoader.prefixedKey("zergnet-ad_", zAd.getTitle().replaceAll("[^A-Za-z0-9]", ""));
            ImageLoader.LoadImageTask imageTask = new ImageLoader.LoadImageTask(context, image, 4);
            imageTask.executeOnExecutor(BackgroundExecutor.getExecutor(), zAd.getImageUrl(), cacheKey);

            TextView title = (TextView) item.findViewById(R.id.zergnet_item_title);
            // Titles and domains may carry HTML entities or tags, which fromHtml renders rather
            // than showing as raw text.
            Spanned s = Html.fromHtml(zAd.getTitle());
            title.setText(s);

            TextView domain = (TextView) item.findViewById(R.id.zergnet_item_domain);
            s = Html.fromHtml(zAd.getDomain());
            domain.setText(s);

            ZergnetAdListener zl = new ZergnetAdListener(zAd.getUrl());
            item.setOnClickListener(zl);
            // Tiles at index 0 and 2 sit on the left of their row and pad on the right; tiles at 1
            // and 3 pad on the left. This leaves a 20-pixel gap between the pair.
            if (count % 2 == 0) {
                item.setPadding(0, 0, 10, 0);
            } else {
                item.setPadding(10, 0, 0, 0);
            }
            row.addView(item);
            count++;
            // two items per row, at most four items in total
            if (count == 2) {
                row = (ViewGroup) contentView.findViewById(R.id.zergnet_item_row_2);
            } else if (count > 3) {
                // After the fourth tile the count is 4 and the loop stops. With only one or two
                // ads, the second row receives no tiles.
                break;
            }

        }


    }

    public class ZergnetAdListener implements View.OnClickListener {

        String url;

        public ZergnetAdListener(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View v) {
            // The link is opened as a view intent, so the system picks the app that handles the
            // URL.
            contentView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }
}
