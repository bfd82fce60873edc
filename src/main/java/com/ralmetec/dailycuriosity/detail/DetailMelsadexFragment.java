package com.ralmetec.dailycuriosity.detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmetec.dailycuriosity.R;

import tv.melsadex.sdk.android.InReadAdView;

/**
 * Detail module that hosts an in-read ad view from the Melsadex SDK.
 */
public class DetailMelsadexFragment extends DetailFragmentImpl {

    public static final String TAG = "DetailMelsadexFragment";


    private InReadAdView adView;

    /**
     * Instantiate a new {@link DetailMelsadexFragment}.
     *
     */
    public static DetailMelsadexFragment newInstance() {
        final DetailMelsadexFragment fragment = new DetailMelsadexFragment();

        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflate the layout and load the ad.
        mRootView = (ViewGroup) inflater.inflate(R.layout.melsadex_detail_fragment, null);

        adView = (InReadAdView) mRootView.findViewById(R.id.melsadex_ad_view);
        // The ad loads each time the view is created, so a recreated view requests a new ad.
        adView.load();

        return mRootView;
    }
 }
