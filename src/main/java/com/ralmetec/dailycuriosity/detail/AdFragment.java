/*
 * Shows an in-read ad as one detail item: onCreateView inflates the ad layout, finds the
 * InReadAdView and calls load() at once, and onDestroyView calls b() on that view after the base
 * teardown.
 */
package com.ralmetec.dailycuriosity.detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmetec.dailycuriosity.R;

import tv.melsadex.sdk.android.InReadAdView;

public class AdFragment extends BaseDetailFragment {

	public static final String TAG = "q";

	private InReadAdView adView;


	public AdFragment() {
		// Default constructor needed for class instantiation
	}

	public static AdFragment newInstance() {
		AdFragment f = new AdFragment();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so no layout params from the container are applied to the
		// root.
		contentView = (ViewGroup) inflater.inflate(R.layout.melsadex_detail_fragment, null);
		adView = (InReadAdView) contentView.findViewById(R.id.melsadex_ad_view);
		adView.load();
		return contentView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		adView.b();
	}
}
