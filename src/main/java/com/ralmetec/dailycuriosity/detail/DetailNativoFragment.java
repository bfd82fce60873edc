/*
 * Hosts a native ad at a given position in the detail feed. newInstance stores the position in a
 * field and attaches an empty argument bundle. onCreateView asks the ad SDK for a view at that
 * position when NativoUtils reports ads enabled, and hides the root otherwise. The anonymous
 * section adapter routes the SDK's callbacks: click-outs open in an external viewer, landing pages
 * open NativoSponsoredContentActivity, and a reload request hides the fragment through hideMe.
 */
package com.ralmetec.dailycuriosity.detail;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmetec.dailycuriosity.NativoNativeArticleAd;
import com.ralmetec.dailycuriosity.NativoSponsoredContentActivity;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.NativoAdApi;
import com.ralmetec.dailycuriosity.util.NativoUtils;

import net.sydalor.sdk.NativoSDK;
import net.sydalor.sdk.NtvAdData;
import net.sydalor.sdk.NtvBaseInterface;
import net.sydalor.sdk.NtvSectionAdapter;

public class DetailNativoFragment extends DetailFragmentImpl {

  public static final String TAG = "DetailNativoFragment";
  /**
   * Set by newInstance and read in onCreateView as the ad index; it is not kept in the arguments.
   */
  public int position;

  public static DetailNativoFragment newInstance(NativoAdApi nativo, int position) {
    // Delegates with null campaign and placement ids.
    return DetailNativoFragment.newInstance(nativo, null, null, position);
  }

  public static DetailNativoFragment newInstance(NativoAdApi nativo, String CampaignId, String PlacementId, int position) {
    DetailNativoFragment fragment = new DetailNativoFragment();
    final Bundle args = new Bundle();
    fragment.position = position;
    fragment.setArguments(args);
    return fragment;
  }

  //create view to be injected into feed
  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    mRootView = (ViewGroup) inflater.inflate(R.layout.nativo_ad_article_group, null);

    if (NativoUtils.isNativoEnabled()) {
      Log.i(TAG, "nativo ads enabled in position! :)" + Integer.toString(position));

      View feedscreen = NativoSDK.getView(position, null, mRootView, R.layout.nativo_article,
        "androidapp.ralmetec.com/article",
        new NtvSectionAdapter() {

          @Override
          public void needsDisplayClickOutURL(String sectionUrl, String clickOutUrl) {
            // Opens the click-out URL with an ACTION_VIEW intent, so the system picks the app that
            // handles it.
            mRootView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickOutUrl)));
          }

          @Override
          public void needsDisplayLandingPage(String sectionUrl, int creativeId) {
            // The creative id travels under the CAMPAIGN_ID extra, together with the section URL,
            // to the landing page activity.
            mRootView.getContext().startActivity(new Intent(mContext, NativoSponsoredContentActivity.class)
              .putExtra("SECTION_URL", sectionUrl)
              .putExtra("CAMPAIGN_ID", creativeId));
          }

          @Override
          public void needsReloadDataSource(String url, int code) {
            Log.d(TAG, "Nativo in ad did not load");
            // A reload request is treated as there being no ad to show, so the slot collapses.
            hideMe();
          }

          @Override
          public Class registerLayoutClassForIndex(int i, NtvAdData.NtvAdTemplateType ntvAdTemplateType) {
            // Every ad index and template type uses the same layout class.
            return NativoNativeArticleAd.class;
          }

          @Override
          public void onReceiveAd(String s, NtvAdData ntvAdData) {
            Log.d(TAG, "Received ad!");
          }

          @Override
          public void hasbuiltView(View view, NtvBaseInterface ntvBaseInterface, NtvAdData ntvAdData) {

          }

          @Override
          public void onFail(String sectionUrl, Exception e) {
            Log.i(TAG, "Nativo failed");
          }

          @Override
          public boolean shouldPlaceAdAtIndex(String s, int i) {
            // Every index is accepted, so the SDK may place an ad at any position it asks about.
            return true;
          }
        }, null);

      // The SDK's view is added into the inflated group, which is then made visible explicitly.
      mRootView.addView(feedscreen);
      mRootView.setVisibility(View.VISIBLE);
    } else {
      Log.i(TAG, "nativo ads disabled in position! :(" + Integer.toString(position));
      // With ads disabled, the slot collapses and takes no room in the feed.
      mRootView.setVisibility(View.GONE);
    }
    return mRootView;
  }

  /**
   * Collapses the slot with GONE so it takes no layout space; mRootView must already have been
   * inflated by onCreateView.
   */
  public void hideMe() {
    mRootView.setVisibility(View.GONE);
  }
}
