/*
 * Holds one ad slot in the detail list. When NativoUtils reports ads enabled, it passes the slot
 * position, a row layout, a section address and a callback object to net.a.a.i.a and adds the
 * returned view to the module. Otherwise the module is hidden. Depending on which override is
 * called, the callback hides the module, opens NativoSponsoredContentActivity or opens a URL with
 * ACTION_VIEW.
 */
package com.ralmetec.dailycuriosity.detail;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmetec.dailycuriosity.NativoAdArticleHolder;
import com.ralmetec.dailycuriosity.NativoSponsoredContentActivity;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.NativoAdApi;
import com.ralmetec.dailycuriosity.util.NativoUtils;

import net.sydalor.sdk.y;

public class DetailNativoAdFragment extends BaseDetailFragment {

    public static final String TAG = "j";

    /**
     * Copied from the index argument of newInstance and passed as the first argument when the view
     * is built; it is also written to the logs.
     */
    public int position;

    /**
     * Only index is kept; the arguments are set to an empty Bundle.
     */
    public static DetailNativoAdFragment newInstance(NativoAdApi nativoAd, String title, String subtitle, int index) {
        DetailNativoAdFragment fragment = new DetailNativoAdFragment();
        Bundle args = new Bundle();
        fragment.position = index;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = (ViewGroup) inflater.inflate(R.layout.nativo_ad_article_group, null);
        if (NativoUtils.isNativoEnabled()) {
            Log.i(TAG, "nativo ads enabled in position! :)" + Integer.toString(position));
            View nativoView = net.a.a.i.a(position, null, contentView, R.layout.nativo_article,
                    "androidapp.ralmetec.com/article", new y() {

                @Override
                public boolean a(String s, int i) {
                    // This override returns true for every input.
                    return true;
                }

                @Override
                public Class a(int position, net.a.a.j.a_2 viewType) {
                    // Every position and view type maps to NativoAdArticleHolder.
                    return NativoAdArticleHolder.class;
                }

                @Override
                public void a(View view, net.a.a.m adView, net.a.a.j adContent) { }

                @Override
                public void a(String s, net.a.a.j adContent) {
                    Log.d(TAG, "Received ad!");
                }

                @Override
                public void b(String s, int position) {
                    Log.d(TAG, "Nativo in ad did not load");
                    // hideAd collapses the module, so the slot takes no space.
                    hideAd();
                }

                @Override
                public void c(String sectionUrl, int campaignId) {
                    // The section URL and campaign ID go to the activity as extras under the keys
                    // SECTION_URL and CAMPAIGN_ID.
                    Intent intent = new Intent(context, NativoSponsoredContentActivity.class)
                            .putExtra("SECTION_URL", sectionUrl)
                            .putExtra("CAMPAIGN_ID", campaignId);
                    contentView.getContext().startActivity(intent);
                }

                @Override
                public void a(String s, String s2) {
                    // The second string is parsed as a URI and opened with ACTION_VIEW; the first
                    // string is not read.
                    Intent spIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(s2));
                    contentView.getContext().startActivity(spIntent);
                }

                @Override
                public void a(String s, Exception e) {
                    // This override only logs, and the module stays visible.
                    Log.i(TAG, "Nativo failed");
                }
            }, null);
            contentView.addView(nativoView);
            contentView.setVisibility(View.VISIBLE);
        } else {
            Log.i(TAG, "nativo ads disabled in position! :(" + Integer.toString(position));
            contentView.setVisibility(View.GONE);
        }
        return contentView;
    }

    /**
     * Sets the module to GONE; the callback above calls it.
     */
    public void hideAd() {
        contentView.setVisibility(View.GONE);
    }
}
