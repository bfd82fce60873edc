/*
 * Shows one ad unit as a card in the feed. newInstance packs the title, subtitle, position, unit
 * id, size list and targeting into arguments, and readArguments unpacks them during onCreate.
 * onCreateView reuses or builds an AdViewHolder and makes its card the container; attachAdView
 * then creates the PublisherAdView through loadAd and inserts it into the card. AdStateListener
 * shows or hides the card depending on whether the ad loads. The lifecycle callbacks forward
 * resume, pause and destroy to the ad view.
 */
package com.ralmetec.dailycuriosity.feed;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.CuriosityAnalytics;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.EmbeddedAdApi;
import com.ralmetec.dailycuriosity.util.RemoteConfigManager;
import com.ralmetec.dailycuriosity.view.FeedCardView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.ArrayList;

public class EmbeddedAdFragment extends BaseFeedFragment {
	public static final String TAG = "a";
	
	private static final String ARG_AD_TITLE = "adTitle";
	private static final String ARG_AD_SUB_TITLE = "adSubtitle";
	private static final String ARG_AD_POSITION = "adPosition";
	private static final String ARG_AD_UNIT = "adUnitId";
	private static final String ARG_AD_SIZE = "adSize";
	private static final String ARG_AD_TARGETING = "adTargeting";

	/**
	 * Caches the card's views. adView records the ad view currently inserted in the card, so
	 * attachAdView can tell whether it is already in place.
	 */
	public static class AdViewHolder {
		public FeedCardView card;
		public TextView titleView;
		public TextView subtitleView;

		public PublisherAdView adView;

		public AdViewHolder(ViewGroup adCard) {
			card = (FeedCardView) adCard;
			titleView = (TextView) adCard.findViewById(R.id.feed_adview_title);
			subtitleView = (TextView) adCard.findViewById(R.id.feed_adview_subtitle);

			adView = null;
			styleCard();
		}

		private void styleCard() {
			Context context = card.getContext();
			int cardMargin = context.getResources().getDimensionPixelSize(R.dimen.margin_base_h);

			card.setSnapToTarget(Gravity.NO_GRAVITY);

			LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT
			);

			cardParams.setMargins(cardMargin, 0, 0, 0);
			cardParams.gravity = Gravity.CENTER;

			card.setLayoutParams(cardParams);
			card.postInvalidate();
		}
	}

	/**
	 * A load makes the card visible and a failure sets it to GONE; each is also reported to
	 * CuriosityAnalytics, and both check the container for null first.
	 */
	public class AdStateListener extends AdListener {
		@Override
		public void c() {
			super.c();
		}

		@Override
		public void d() {
			super.d();
		}

		@Override
		public void onAdLoaded() {
			super.onAdLoaded();

			if (container != null) {
				container.setVisibility(View.VISIBLE);
			}

			CuriosityAnalytics
				.getInstance(EmbeddedAdFragment.this.context)
				.trackDailyAdLoaded();
		}

		@Override
		public void b() {
			super.b();
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			if (container != null) {
				container.setVisibility(View.GONE);
			}

			CuriosityAnalytics
					.getInstance(EmbeddedAdFragment.this.context)
					.trackDailyAdFailed();

			super.onAdFailedToLoad(errorCode);
		}
	}

	public static EmbeddedAdFragment newInstance(EmbeddedAdApi adItem, String title, String subtitle, int position) {
		EmbeddedAdFragment fragment = new EmbeddedAdFragment();

		Bundle arguments = new Bundle();

		arguments.putString(ARG_AD_TITLE, title);
		arguments.putString(ARG_AD_SUB_TITLE, subtitle);
		arguments.putInt(ARG_AD_POSITION, position);
		arguments.putString(ARG_AD_UNIT, adItem.unitId);
		// Stores the list from getBestSizeForWidth. loadAd reads entry 0 as width and entry 1 as
		// height, and a null or empty list leaves the card without an ad.
		arguments.putIntegerArrayList(ARG_AD_SIZE, adItem.getBestSizeForWidth());
		arguments.putBundle(ARG_AD_TARGETING, adItem.targeting);

		fragment.setArguments(arguments);

		return fragment;
	}

	private PublisherAdView adView;
	private AdViewHolder holder;
	private String adTitle, adSubtitle, adUnitId;
	private int position;
	private ArrayList<Integer> adSize;
	private Bundle adTargeting;

	private void loadAd() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);

		AdSize adSize;
		int adWidth = EmbeddedAdFragment.this.adSize.get(0);
		int adHeight = EmbeddedAdFragment.this.adSize.get(1);

		// The width picks the size: 320 by 50 maps to BANNER and 320 by 100 to LARGE_BANNER. Any
		// other 320 height, and any width other than 320 or 0, becomes a custom AdSize, while
		// width 0 asks for a square.
		switch (adWidth) {
			case 320: // banner
				if (adHeight == 50) {
					adSize = AdSize.BANNER;
				} else if (adHeight == 100) {
					adSize = AdSize.LARGE_BANNER;
				} else {
					adSize = new AdSize(adWidth, adHeight);
				}
				break;

			case 0:
				Resources resources = context.getResources();
				float scale = AppConfig.scale;

				// The square side is the meme card max width in pixels divided by AppConfig.scale,
				// e.g. 900 at scale 3.0 gives a 300 by 300 AdSize. This format hides the title and
				// subtitle.
				int mediumSquareSize = (int) (resources.getDimensionPixelSize(R.dimen.meme_card_maxWidth) / scale);
				adSize = new AdSize(mediumSquareSize, mediumSquareSize);

				if (holder != null) {
					holder.titleView.setVisibility(View.GONE);
					holder.subtitleView.setVisibility(View.GONE);
				}
				break;

			default:
				adSize = new AdSize(adWidth, adHeight);
				break;
		}

		this.adView = new PublisherAdView(context);

		// The tag joins the unit id and position, so ads of the same unit at different positions
		// carry distinct tags.
		this.adView.setTag("adview:" + adUnitId + ":" + position);
		this.adView.setAdUnitId(adUnitId);
		this.adView.setAdSizes(adSize);
		this.adView.setAdListener(new AdStateListener());
		this.adView.setBackgroundColor(context.getResources().getColor(R.color.dark_gray));

		PublisherAdRequest.Builder adBuilder = new PublisherAdRequest.Builder();

		// A targeting entry whose value is an ArrayList is sent as a list through
		// getStringArrayList; every other entry is read with getString.
		if (adTargeting != null) {
			for (String key : adTargeting.keySet()) {
				Object val = adTargeting.get(key);

				if (val instanceof ArrayList) {
					adBuilder.addCustomTargeting(key, adTargeting.getStringArrayList(key));
				} else {
					adBuilder.addCustomTargeting(key, adTargeting.getString(key));
				}
			}
		}

		this.adView.loadAd(adBuilder.build());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// When this remote config flag is false, the card is hidden and no ad is created.
		boolean dailyAds = RemoteConfigManager
				.getInstance()
				.getRemoteConfig()
				.getBoolean("dfp_enable_ad_units");

		// The holder, and with it the inflated card, survives view recreation; setHolder can also
		// supply one before this runs.
		if (this.holder == null) {
			ViewGroup adCard = (ViewGroup) inflater.inflate(R.layout.feed_adview_fragment, container, false);
			this.holder = new AdViewHolder(adCard);
		}

		this.container = holder.card;

		if (dailyAds) {
			if (showDivider) {
				// The divider goes into the card because container now refers to it; the
				// framework's parent passed here only serves inflation.
				addBottomDivider(inflater, container);
			}

			attachAdView();

			if (adSize == null || adSize.isEmpty()) {
				return this.container;
			}

			// This stays true unless a subtitle is shown, so a title alone still gets the
			// header-less ad layout below; width 0 squares hide both texts.
			boolean hideHeader = true;

			if (this.adSize.get(0) > 0) {
				TextView titleView = holder.titleView;

				if (!TextUtils.isEmpty(adTitle)) {
					titleView.setText(adTitle);
					titleView.setVisibility(View.VISIBLE);
				} else {
					titleView.setVisibility(View.GONE);
				}

				TextView subtitleView = holder.subtitleView;

				if (!TextUtils.isEmpty(adSubtitle)) {
					subtitleView.setText(adSubtitle);
					subtitleView.setVisibility(View.VISIBLE);
					hideHeader = false;
				} else {
					subtitleView.setVisibility(View.GONE);
				}
			} else {
				holder.titleView.setVisibility(View.GONE);
				holder.subtitleView.setVisibility(View.GONE);
			}

			// adView is non-null here because attachAdView has just created or kept it for a
			// non-empty size list. The ad is centered with a bottom margin.
			if (hideHeader) {
				int margin = context.getResources().getDimensionPixelSize(R.dimen.meme_card_marginBottom);
				LinearLayout.LayoutParams adParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT
				);
				adParams.setMargins(0, 0, 0, margin);
				adParams.gravity = Gravity.CENTER;
				adView.setLayoutParams(adParams);
			}
		} else {
			this.container.setVisibility(View.GONE);
		}

		return this.container;
	}

	@Override
	protected void readArguments(Bundle args) {
		adTitle = args.getString(ARG_AD_TITLE);
		adSubtitle = args.getString(ARG_AD_SUB_TITLE);
		position = args.getInt(ARG_AD_POSITION);
		adUnitId = args.getString(ARG_AD_UNIT);
		adSize = args.getIntegerArrayList(ARG_AD_SIZE);
		adTargeting = args.getBundle(ARG_AD_TARGETING);
	}

	public void setHolder(AdViewHolder holder) {
		this.holder = holder;
	}

	private void attachAdView() {
		// If the holder already shows this fragment's attached ad view, nothing is done. Otherwise
		// the holder's previous view is detached from its parent so the card does not show two
		// ads.
		if (holder.adView != null) {
			if (!holder.adView.equals(adView) || adView.getParent() == null) {
				ViewGroup oldParent = (ViewGroup) holder.adView.getParent();

				if (oldParent != null) {
					oldParent.removeView(holder.adView);
				}
			} else {
				return;
			}
		}

		if (adSize == null || adSize.isEmpty()) {
			container.setVisibility(View.GONE);
		} else {
			// The ad is built and requested once per fragment, until onDestroy clears adView.
			if (adView == null) {
				loadAd();
			}

			ViewGroup oldParent = (ViewGroup) adView.getParent();

			if (oldParent != null) {
				oldParent.removeView(adView);
			}

			LinearLayout.LayoutParams adParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT
			);

			adParams.gravity = Gravity.CENTER;
			// Index 1 requires the card to already have at least one child.
			container.addView(adView, 1, adParams);
			holder.adView = adView;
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
		if (adView != null) {
			adView.pause();
		}

		super.onPause();
	}

	/**
	 * The ad is released before super; clearing the field makes a later attachAdView build and
	 * request a new ad.
	 */
	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
			adView = null;
		}

		super.onDestroy();
	}
}
