/*
 * Renders the collapsing header of a content screen: a title, an optional subtitle and stats, a
 * hero image, and a toolbar with share and back actions. Content arrives either as fragment
 * arguments, bound in onCreateView, or through setContent, which builds the same Bundle shape with
 * buildArguments. bindHero reads the keys, looks up the views and calls setupHeroImage and
 * setupToolbar. Share and navigation clicks go to a HeroListener. setHeroField updates and the
 * image height fix run through the Handler created in onCreate.
 */
package com.ralmetec.dailycuriosity.feed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.TagApi;
import com.ralmetec.dailycuriosity.util.ImageLoader;
import com.ralmetec.dailycuriosity.util.TextFormats;

public class HeroFragment extends Fragment implements View.OnClickListener {
	public static final String TAG = "HeroFragment";
	private static final String ARG_HERO_ID = "heroId";
	private static final String ARG_HERO_TITLE = "heroTitle";
	private static final String ARG_HERO_SUBTITLE = "heroSubTitle";
	private static final String ARG_HERO_STATS = "heroStats";
	private static final String ARG_HERO_IMAGE = "heroImageUrl";
	
	private Context context;
	private Handler handler;
	private ViewGroup rootView;
	private Toolbar toolbar;
	private CollapsingToolbarLayout collapsingToolbar;
	private AppBarLayout appBar;
	private ImageView heroImage;
	private TextView titleView, subtitleView, statsView;
	private String heroId, heroTitle, heroSubTitle, heroStats, heroImageUrl;
	private HeroListener listener;

	/**
	 * Sets the image height to 45 percent of AppConfig.screenLongSide, e.g. 1920 gives 864, but
	 * only when the current height differs. The collapsing toolbar is redrawn either way.
	 */
	private Runnable heightAdjuster = new Runnable() {
		@Override
		public void run() {
			ImageView view = HeroFragment.this.heroImage;
			int declaredHeight = (int) (AppConfig.screenLongSide * 0.45f);

			if (view.getHeight() != declaredHeight) {
				view.getLayoutParams().height = declaredHeight;
				view.setMinimumHeight(declaredHeight);
				view.postInvalidate();
			}

			HeroFragment.this.collapsingToolbar.postInvalidate();
		}
	};

	private static Bundle buildArguments(ContentApi contentItem) {
		Bundle arguments = new Bundle();

		arguments.putString(ARG_HERO_ID, contentItem.id);
		arguments.putString(ARG_HERO_TITLE, contentItem.title);
		arguments.putString(ARG_HERO_SUBTITLE, contentItem.subtitle);

		String contentType = contentItem.contentType;

		// Stats and image are filled only for content of type tag, which must then cast to TagApi.
		// Other types leave those keys absent, so the stats view is hidden and no image is loaded.
		if ("tag".equals(contentType)) {
			TagApi tagItem = (TagApi) contentItem;

			String stats = "\u2014 Followers";
			arguments.putString(ARG_HERO_STATS, stats);

			String imageUrl = null;

			// Without a thumbnail a null URL is stored, which setupHeroImage treats as no image.
			if (tagItem.images.thumbnail != null) {
				imageUrl = tagItem.getHeroUrl();
			}

			arguments.putString(ARG_HERO_IMAGE, imageUrl);
		}

		return arguments;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.context = getActivity().getApplicationContext();
		this.handler = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root is inflated once and reused when the view is recreated, but it is rebound from
		// the arguments each time.
		if (this.rootView == null) {
			this.rootView = (ViewGroup) inflater.inflate(R.layout.feed_hero_fragment, container, false);
		}

		refreshArguments();

		return rootView;
	}

	/**
	 * Requires onCreateView to have run first, because bindHero uses rootView.
	 */
	public void setContent(ContentApi contentItem) {
		bindHero(buildArguments(contentItem));
	}
	
	public void setListener(HeroListener listener) {
		this.listener = listener;
	}

	/**
	 * field must be the title, subtitle or stats argument key; any other key is ignored. The value
	 * is set as given, without the fromHtml conversion that bindHero applies.
	 */
	public void setHeroField(final String field, final String value) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				switch (field) {
					case ARG_HERO_TITLE:
						HeroFragment.this.titleView.setText(value);
						break;

					case ARG_HERO_SUBTITLE:
						HeroFragment.this.subtitleView.setText(value);
						break;

					case ARG_HERO_STATS:
						HeroFragment.this.statsView.setText(value);
						break;
				}
			}
		});
	}

	private void refreshArguments() {
		bindHero(getArguments());
	}

	/**
	 * A null Bundle hides the whole root. Otherwise every view reference is refreshed from
	 * rootView, whose root must be the AppBarLayout.
	 */
	private void bindHero(Bundle heroBundle) {
		if (heroBundle != null) {
			this.heroId = heroBundle.getString(ARG_HERO_ID);
			this.heroTitle = heroBundle.getString(ARG_HERO_TITLE);
			this.heroSubTitle = heroBundle.getString(ARG_HERO_SUBTITLE);
			this.heroStats = heroBundle.getString(ARG_HERO_STATS);
			this.heroImageUrl = heroBundle.getString(ARG_HERO_IMAGE);

			this.appBar =           (AppBarLayout)              rootView;
			this.toolbar =          (Toolbar)                   rootView.findViewById(R.id.feed_hero_toolbar);
			this.collapsingToolbar =(CollapsingToolbarLayout)   rootView.findViewById(R.id.feed_hero_collapsing_toolbar);
			this.titleView =        (TextView)                  rootView.findViewById(R.id.feed_hero_title);
			this.subtitleView =     (TextView)                  rootView.findViewById(R.id.feed_hero_subtitle);
			this.statsView =        (TextView)                  rootView.findViewById(R.id.feed_hero_stats);

			titleView.setText(TextFormats.fromHtml(heroTitle));

			// An empty or null subtitle, like empty stats below, hides its view instead of leaving
			// a blank line.
			if (!TextUtils.isEmpty(heroSubTitle)) {
				subtitleView.setText(TextFormats.fromHtml(heroSubTitle));
				subtitleView.setVisibility(View.VISIBLE);
			} else {
				subtitleView.setVisibility(View.GONE);
			}

			if (!TextUtils.isEmpty(heroStats)) {
				statsView.setText(TextFormats.fromHtml(heroStats));
				statsView.setVisibility(View.VISIBLE);
			} else {
				statsView.setVisibility(View.GONE);
			}

			this.heroImage = (ImageView) rootView.findViewById(R.id.feed_hero_image);

			setupHeroImage();
			setupToolbar();

			rootView.setVisibility(View.VISIBLE);
		} else {
			rootView.setVisibility(View.GONE);
		}
	}

	private void setupHeroImage() {
		if (!TextUtils.isEmpty(this.heroImageUrl)) {
			String accessKey = ImageLoader.joinKey("hero", this.heroId);
			// The image is cached under a key joined from hero and the content id.
			ImageLoader.LoadImageTask loader = new ImageLoader.LoadImageTask(this.context, this.heroImage, 2);

			loader.setListener(new ImageLoader.LoadImageTask.OnBitmapLoadedListener() {
				@Override
				public void onBitmapLoaded(ImageView imageView, Bitmap bitmap) {
					// Re-applies the height once a non-null bitmap arrives, in addition to the
					// immediate post below.
					if (bitmap != null) {
						HeroFragment.this.handler.post(HeroFragment.this.heightAdjuster);
					}
				}
			});

			loader.execute(new String[]{
					this.heroImageUrl,
					accessKey
			});
		}

		View shareButton = this.collapsingToolbar.findViewById(R.id.feed_hero_share_btn);
		shareButton.setOnClickListener(this);
		shareButton.bringToFront();

		this.handler.post(this.heightAdjuster);
		this.collapsingToolbar.setVisibility(View.VISIBLE);
	}

	private void setupToolbar() {
		Typeface titleTypeface = Typeface.createFromAsset(this.context.getAssets(), "fonts/OpenSans-CondBold.ttf");

		this.collapsingToolbar.setTitle(this.heroTitle);
		this.collapsingToolbar.setExpandedTitleTypeface(titleTypeface);
		this.collapsingToolbar.setCollapsedTitleTypeface(titleTypeface);
		this.collapsingToolbar.setCollapsedTitleGravity(Gravity.LEFT);

		// Navigation clicks land in onClick's default branch and so call onBackClick.
		this.toolbar.setNavigationOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// Without a listener clicks are ignored, and any view other than the share button counts
		// as back.
		if (listener != null) {
			switch (view.getId()) {
				case R.id.feed_hero_share_btn:
					listener.onShareClick();
					break;

				default:
					listener.onBackClick();
					break;
			}
		}
	}

	public static interface HeroListener {
		public void onShareClick();
		public void onBackClick();
	}
}
