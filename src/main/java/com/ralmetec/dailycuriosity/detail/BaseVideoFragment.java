/*
 * Abstract base for a video detail item that shows a poster over the player area and leaves
 * playback to subclasses. onCreate fixes videoId, slug and videoTime either from saved state or
 * from the video field, which must already be set on first creation. onCreateView then binds
 * views, sizes the player in fit mode through applyLayout and loads the poster. Once the poster
 * bitmap arrives, taps on the content view go to onPosterClicked, and onPosterShown follows 500 ms
 * later. The end card is an EndCardFragment added to the player wrapper under the tag
 * video_endcard, and the host must implement PlayerStateListener.
 */
package com.ralmetec.dailycuriosity.detail;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.VideoApi;
import com.ralmetec.dailycuriosity.util.ImageLoader;
import com.ralmetec.dailycuriosity.util.TextFormats;

public abstract class BaseVideoFragment extends BaseDetailFragment {

	public static final String TAG = "s";

	protected VideoApi video;
	protected TextView titleView;
	protected TextView subtitleView;
	protected FrameLayout playerWrapper;
	protected ProgressBar progressBar;
	protected ImageView thumbnailView;
	protected TextView durationView;

	protected ImageLoader.LoadImageTask posterTask;

	protected PlayerStateListener listener;

	protected int displayMode2; // current layout state (1: fit, 2: fullscreen)

	protected boolean mediaReady;

	protected int videoTime;
	protected String videoId;
	protected String slug;

	protected boolean ended;

	/**
	 * Callback receiving updates about the video player state
	 */
	public interface PlayerStateListener {
		void onPlayerEvent(int eventCode, String eventType);
		void onPlayerSeek(int time);
		void onPlayerBuffer(int time);
		void onPlayerError(int errorCode);
		void onPlayerReady(int duration);
		void onPlayerProgress(int time);
		void onPlayerComplete(int time);
		void shareContent();
	}

	/**
	 * The restore branch reads only the bundle and re-casts the host activity as the listener. The
	 * fresh branch dereferences video, so it must be assigned before the fragment is created.
	 * Example: a bundle without videoTime restarts playback time at 0.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restore from saved instance state, else use the video passed to this fragment
		if (savedInstanceState != null) {
			videoId = savedInstanceState.getString("videoId"); // this is just a name alias for mediaId
			slug = savedInstanceState.getString("slug");
			if (savedInstanceState.containsKey("videoTime")) {
				videoTime = savedInstanceState.getInt("videoTime");
			} else {
				videoTime = 0;
			}
			listener = (PlayerStateListener) getActivity();
		} else {
			videoId = video.mediaId;
			slug = video.id;
			videoTime = 0;
		}
		mediaReady = false;

		// Default layout state
		displayMode2 = 1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		contentView = (ViewGroup) inflater.inflate(R.layout.detail_video_fragment, container, false);

		// Without a video nothing is bound, so titleView, playerWrapper and the other view fields
		// stay null and getContentHeight cannot be used.
		if (video != null) {
			bindViews();
		} else {
			contentView.setVisibility(View.GONE);
		}

		if (isDarkTheme()) {
			contentView.setBackgroundResource(R.color.darker_gray);
		}

		return contentView;
	}

	/**
	 * Each attach overload casts the host and rethrows with the host's name when it does not
	 * implement PlayerStateListener.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (PlayerStateListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnPlayerStateChangedListener");
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			listener = (PlayerStateListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement OnPlayerStateChangedListener");
		}
	}

	/**
	 * Order matters: playerWrapper must be found before applyLayout, which sets its height, and
	 * before loadPoster, which writes labels into it; the progress bar is searched only inside the
	 * wrapper.
	 */
	protected void bindViews() {
		// Cache tree elements
		titleView = (TextView) contentView.findViewById(R.id.detail_fragment_title);
		subtitleView = (TextView) contentView.findViewById(R.id.detail_fragment_subtitle);
		bindTitle();
		bindSubtitle();
		playerWrapper = (FrameLayout) contentView.findViewById(R.id.detail_video_player_wrapper);
		progressBar = (ProgressBar) playerWrapper.findViewById(R.id.detail_video_player_progress_bar);
		durationView = (TextView) contentView.findViewById(R.id.detail_video_player_duration);
		durationView.setText(TextFormats.formatDuration(video.getDuration()));
		thumbnailView = (ImageView) contentView.findViewById(R.id.detail_video_player_thumbnail);

		// Adjust player size to match screen
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The root sized here is looked up in the activity's view tree, not in contentView, so the
		// host layout must contain topic_video_fragment_container; mode 1 is the fit layout.
		applyLayout((ViewGroup) getActivity().findViewById(R.id.topic_video_fragment_container), metrics,
				1);

		if (video != null) {
			loadPoster();
		}
	}

	protected void loadPoster() {
		String posterCacheKey = ImageLoader.keyFor("video-poster", video);
		String posterUrl = video.getThumbnailUrl();
		// Without a thumbnail URL no task runs, the wrapper keeps its background and the content
		// view never becomes clickable; the name and provider labels below are still set.
		if (posterUrl != null) {
			// Cancel any previous load
			if (posterTask != null) {
				posterTask.cancel(true);
				posterTask = null;
			}
			posterTask = new ImageLoader.LoadImageTask(context, thumbnailView, 4);
			// On bitmap arrival the listener matches the poster height to the wrapper, only then
			// makes the content view clickable, and schedules onPosterShown on the handler.
			posterTask.setListener(new ImageLoader.LoadImageTask.OnBitmapLoadedListener() {
				@Override
				public void onBitmapLoaded(ImageView imageView, Bitmap bitmap) {
					// Match the poster height to the player wrapper
					imageView.getLayoutParams().height = playerWrapper.getLayoutParams().height;
					imageView.invalidate();

					// Enable click on the contentView ViewGroup
					contentView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onPosterClicked();
						}
					});

					// Notify shortly after the poster has been set
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							onPosterShown();
						}
					}, 500);
				}
			});
			posterTask.execute(posterUrl, posterCacheKey);

			// Solid background color behind
			playerWrapper.setBackgroundColor(Color.BLACK);
		}

		// Label name
		setTextOnView(playerWrapper, R.id.detail_video_player_name, video.getTitle());

		// Label source
		CharSequence source = Html.fromHtml(context.getResources().getString(R.string.provider_label, video.getProvider().title));
		setTextOnView(playerWrapper, R.id.detail_video_player_provider, source);
	}

	protected abstract void onPosterShown();

	protected abstract void onPosterClicked();

	public boolean isEnded() {
		return ended;
	}

	public int getDisplayMode() {
		return displayMode2;
	}

	public VideoApi getVideo() {
		return video;
	}


	public int getVideoTime() {
		return this.videoTime;
	}

	public long getDuration() {
		return video.getDuration();
	}

	/**
	 * Determined by measuring height of videoView, titleView and subtitleView.
	 */
	public int getContentHeight() {
		// Top offset of contentView in its parent plus the measured heights of title and subtitle;
		// before layout those heights are 0, so only the top counts.
		return contentView.getTop() + titleView.getHeight() + subtitleView.getHeight();
	}

	protected boolean isEndCardShown() {
		FragmentManager fm = getFragmentManager();
		return (fm.findFragmentByTag("video_endcard") != null);
	}

	protected void showEndCard() {
		FragmentManager fm = getFragmentManager();
		Fragment endCardFragment = fm.findFragmentByTag("video_endcard");
		// A missing card is added into the player wrapper with this item's index; the commit
		// tolerates state loss, and executing pending transactions at once attaches the card
		// before onEndCardShown runs. An existing card is only raised above the player.
		if (endCardFragment == null) {
			endCardFragment = EndCardFragment.newInstance(index);
			fm.beginTransaction()
					.add(R.id.detail_video_player_wrapper, endCardFragment, "video_endcard")
					.commitAllowingStateLoss();

			fm.executePendingTransactions();
		} else {
			View v = endCardFragment.getView();
			v.bringToFront();
		}
		onEndCardShown();
	}
	protected void hideEndCard() {
		FragmentManager fm = getFragmentManager();
		Fragment endCardFragment = fm.findFragmentByTag("video_endcard");
		// A missing card makes this a no-op; the immediate execute means isEndCardShown reports
		// false as soon as this returns.
		if (endCardFragment != null) {
			// Remove fragment
			fm.beginTransaction()
					.remove(endCardFragment)
					.commitAllowingStateLoss();

			fm.executePendingTransactions();
		}
	}

	/**
	 * layoutId 2 fills the parent; any other value uses side padding and a 16:9 height. Example:
	 * screenShortSide 1080, padding 32 gives width 1016, height 1016 / 1.7778 ≈ 571.5, truncated to
	 * 571.
	 */
	public void applyLayout(ViewGroup layoutRoot, DisplayMetrics metrics, int layoutId) {
		// Any layoutId other than 2 gets the fit layout, yet the raw id is stored in displayMode2
		// and returned by getDisplayMode.
		Resources res = context.getResources();

		// Make element full-screen by clearing padding and settings its height
		if (layoutId == 2) {
			// Fullscreen clears padding and lets the root match its parent; the player wrapper
			// keeps whatever height it had.
			layoutRoot.setTop(0);
			layoutRoot.setPadding(0, 0, 0, 0);
			layoutRoot.getLayoutParams().height = FrameLayout.LayoutParams.MATCH_PARENT;
		} else {
			int padding = res.getDimensionPixelSize(R.dimen.detail_module_padding);
			layoutRoot.setPadding(padding, 0, padding, 0);
			// Add horizontal padding from both sides of screen, then set height to maintain aspect ratio
			int videoWidth = AppConfig.screenShortSide - (padding * 2);
			final int videoHeight = (int) (videoWidth / (16f/9f));
			layoutRoot.getLayoutParams().height = videoHeight;
			playerWrapper.getLayoutParams().height = videoHeight;
			playerWrapper.invalidate();
		}

		// Update display mode
		displayMode2 = layoutId;

		layoutRoot.invalidate();
	}

	public abstract void onPlaybackProgress(float percentage);

	public abstract void onPlaybackStarted();

	public abstract void onPlaybackPaused();

	public abstract void onEndCardShown();

}
