/*
 * Base class for a detail module that plays a video. It keeps the video's id, slug, playback time,
 * ready and playing flags and orientation, and builds the title, poster and duration views, while
 * subclasses supply playback through the abstract play, pause, replay, reset, goToTime,
 * onVideoPlayerPlayClicked and setupVideoPlayer. onCreate takes the id, slug and time from saved
 * state or from mDetailVideo, and then onCreateView inflates the layout and calls setupViews,
 * which sizes the player container and starts the poster load. When the poster bitmap arrives, a
 * click on the root starts playback and setupVideoPlayer is scheduled after a short delay. An
 * endcard child fragment is added, raised or removed by tag on top of the player.
 */
package com.ralmetec.dailycuriosity.detail;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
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
import com.ralmetec.dailycuriosity.util.FormatUtils;
import com.ralmetec.dailycuriosity.util.ImageUtils;

public abstract class DetailVideoFragment extends DetailFragmentImpl {

    // Log
    public static final String TAG = "DetailVideoFragment";

    // Keys.
    protected static final String ARG_TIME = "videoTime";
    protected static final String ARG_VIDEO = "videoId";
    protected static final String ARG_SLUG = "slug";

    // Endcard tag.
    public static final String ENDCARD_TAG = "video_endcard";

    // Fractions.
    protected static final float VIDEO_LAYOUT_RATIO = ((float) 16) / 9;

    // Delays.
    protected static final int VIDEO_SETUP_DELAY = 500;

    /**
     * Host callback assigned in onAttach, or taken again from mActivityRef in onCreate when state
     * is restored.
     */
    protected OnPlayerStateChangedListener mCallback;

    protected String mVideoID;
    protected String mVideoSlug;
    protected int mVideoTimeInMillis;
    protected boolean mIsReady;
    protected boolean mIsPlaying;
    protected int mOrientation;

    // Views.
    protected TextView mContentTitleView;
    protected TextView mContentSubTitleView;
    protected FrameLayout mVideoPlayerWrapperLayout;
    protected TextView mVideoPlayerDurationView;
    protected ProgressBar mVideoPlayerProgressBar;
    protected ImageView mVideoPlayerThumbnailView;

    // Video
    protected VideoApi mDetailVideo;

    // Async.
    protected ImageUtils.BitmapWorkerTask mBitmapWorkerTask;

    // Resizes the video to fit the screen orientation.
    public void resizeVideoPlayer(final ViewGroup parentLayout,
                                  final DisplayMetrics displayMetrics,
                                  final int orientation) {

        final Resources resources = mContext.getResources();

        // Landscape fills the parent with no padding, and the wrapper's height is left as the last
        // portrait pass set it.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            parentLayout.setTop(0);
            parentLayout.setPadding(0, 0, 0, 0);
            parentLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

        } else {
            final int videoPadding = resources.getDimensionPixelSize(R.dimen.detail_module_padding);
            parentLayout.setPadding(videoPadding, 0, videoPadding, 0);
            // The portrait height keeps a 16:9 player inside the padded short side. For example, a
            // short side of 1080 px with 32 px padding gives (1080 - 64) / 1.778 = 571 px after
            // truncation.
            final int videoHeight = (int) (((AppConfig.screenShortSide - 2 * videoPadding) / VIDEO_LAYOUT_RATIO));
            parentLayout.getLayoutParams().height = videoHeight;
            // The wrapper gets the same height, and setupVideoPoster later copies it onto the
            // thumbnail, so all three stay equal.
            mVideoPlayerWrapperLayout.getLayoutParams().height = videoHeight;
            mVideoPlayerWrapperLayout.invalidate();
        }
        mOrientation = orientation;
        parentLayout.invalidate();
    }

    public boolean isReady() {
        return mIsReady;
    }

    public boolean isPlaying() {
        return mIsPlaying;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public VideoApi getVideoContent() {
        return mDetailVideo;
    }

    public int getCurrentTime() {
        return mVideoTimeInMillis;
    }

    /**
     * Dereferences mDetailVideo, so the video must be set first.
     */
    public long getDuration() {
        return mDetailVideo.getDuration();
    }

    /**
     * Returns the offset between the top of the video and the top of the detail view.
     */
    public int getVideoTopOffset() {
        // Uses the laid-out heights of the title and subtitle views, so the value only means
        // something after setupViews has run and layout has happened; before layout those heights
        // are 0.
        return mRootView.getTop() +
            mContentTitleView.getHeight() +
            mContentSubTitleView.getHeight();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With saved state, the id, slug and time come from the bundle, and the callback is taken
        // again from the activity reference.
        if (savedInstanceState != null) {
            mVideoID = savedInstanceState.getString(ARG_VIDEO);
            mVideoSlug = savedInstanceState.getString(ARG_SLUG);
            if (savedInstanceState.containsKey(ARG_TIME)) {
                mVideoTimeInMillis = savedInstanceState.getInt(ARG_TIME);
            } else {
                // When the time key is absent, playback resumes from the start.
                mVideoTimeInMillis = 0;
            }
            mCallback = (OnPlayerStateChangedListener) mActivityRef.get();

        } else {
            // Without saved state, mDetailVideo must already be set, because its mediaId and id
            // are read here.
            mVideoID = mDetailVideo.mediaId;
            mVideoSlug = mDetailVideo.id;
            mVideoTimeInMillis = 0;
        }
        // Each creation starts out not ready and in portrait, whatever was saved.
        mIsReady = false;
        mOrientation = Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false, so the container only supplies layout params and the caller adds
        // the view.
        mRootView = (ViewGroup) inflater.inflate(R.layout.detail_video_fragment, container, false);

        if (mDetailVideo != null) {
            setupViews();
        } else {
            // Without a video, no child views are set up and the module takes no space.
            mRootView.setVisibility(View.GONE);
        }

        if (isThemeDark()) {
            mRootView.setBackgroundResource(R.color.darker_gray);
        }

        return mRootView;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        try {
            mCallback = (OnPlayerStateChangedListener) activity;

        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString()
                + " must implement OnPlayerStateChangedListener");
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        try {
            mCallback = (OnPlayerStateChangedListener) context;

        } catch (final ClassCastException e) {
            throw new ClassCastException(context.toString()
                + " must implement OnPlayerStateChangedListener");
        }
    }

    public abstract void goToTime(float timeInMilliseconds);

    public abstract void pause();

    public abstract void play();

    public abstract void replay();

    public abstract void reset();

    protected void setupViews() {
        // Refresh the views.
        mContentTitleView = (TextView) mRootView.findViewById(R.id.detail_fragment_title);
        mContentSubTitleView = (TextView) mRootView.findViewById(R.id.detail_fragment_subtitle);
        setContentTitleView();
        setContentSubTitleView();

        // The wrapper must be looked up before the progress bar, which is found inside it, and
        // before resizeVideoPlayer, which sets the wrapper's height in portrait.
        mVideoPlayerWrapperLayout = (FrameLayout) mRootView.findViewById(R.id.detail_video_player_wrapper);
        mVideoPlayerProgressBar = (ProgressBar) mVideoPlayerWrapperLayout.findViewById(R.id.detail_video_player_progress_bar);
        mVideoPlayerDurationView = (TextView) mRootView.findViewById(R.id.detail_video_player_duration);
        // Shows the total duration, formatted from milliseconds, before any playback starts.
        mVideoPlayerDurationView.setText(FormatUtils.millisecondsToTime(mDetailVideo.getDuration()));
        mVideoPlayerThumbnailView = (ImageView) mRootView.findViewById(R.id.detail_video_player_thumbnail);

        final DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        // Sizes the activity's video container for portrait on every setup, which matches the
        // orientation reset in onCreate.
        resizeVideoPlayer((ViewGroup) mActivityRef.get().findViewById(R.id.topic_video_fragment_container), displayMetrics, Configuration.ORIENTATION_PORTRAIT);

        if (mDetailVideo != null) {
            setupVideoPoster();
        }
    }

    protected void setupVideoPoster() {
        final String videoCacheKey = ImageUtils.getCacheKey("video-poster", mDetailVideo);
        final String thumbnailUrl = mDetailVideo.getThumbnailUrl();

        if (thumbnailUrl != null) {
            // Any earlier poster load is cancelled first so that it cannot finish after the new
            // one and overwrite it.
            if (mBitmapWorkerTask != null) {
                mBitmapWorkerTask.cancel(true);
                mBitmapWorkerTask = null;
            }
            mBitmapWorkerTask = new ImageUtils.BitmapWorkerTask(mContext, mVideoPlayerThumbnailView, 4);
            mBitmapWorkerTask.setOnBitmapWorkerTaskListener(new ImageUtils.BitmapWorkerTask.OnBitmapWorkerTaskListener() {

                @Override
                public void onBitmapWorkerTaskPostExecute(final ImageView imageView, final Bitmap bitmap) {
                    // Resize the thumbnail according to the video height.
                    imageView.getLayoutParams().height = mVideoPlayerWrapperLayout.getLayoutParams().height;
                    imageView.invalidate();
                    // The play click and the player setup are wired only once a bitmap has
                    // arrived; with a null thumbnail URL this method schedules neither.
                    mRootView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(final View view) {
                            onVideoPlayerPlayClicked();
                        }
                    });

                    // setupVideoPlayer runs VIDEO_SETUP_DELAY (500 ms) later on mHandler.
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            setupVideoPlayer();
                        }
                    }, VIDEO_SETUP_DELAY);
                }
            });
            mBitmapWorkerTask.execute(thumbnailUrl, videoCacheKey);
            mVideoPlayerWrapperLayout.setBackgroundColor(Color.BLACK);
        }
        // The title and provider labels are set whether or not a thumbnail URL exists, and the
        // provider title is rendered through Html.fromHtml.
        setTextViewText(mVideoPlayerWrapperLayout, R.id.detail_video_player_name, mDetailVideo.getTitle());
        setTextViewText(mVideoPlayerWrapperLayout, R.id.detail_video_player_provider,
            Html.fromHtml(mContext.getResources().getString(R.string.provider_label, mDetailVideo.getProvider().title)));
    }

    protected abstract void onVideoPlayerPlayClicked();

    protected abstract void setupVideoPlayer();

    /**
     * Returns true if an endcard is currently being displayed, false otherwise.
     */
    protected boolean isEndcardShown() {
        // The endcard is tracked only through the child fragment manager, so any fragment found
        // under ENDCARD_TAG counts as shown.
        return (getChildFragmentManager().findFragmentByTag(ENDCARD_TAG) != null);
    }

    /**
     * Show the endcard fragment.
     */
    protected void showEndcard() {
        final FragmentManager fragmentManager = getChildFragmentManager();
        final Fragment fragment = fragmentManager.findFragmentByTag(ENDCARD_TAG);

        if (fragment == null) {
            // The endcard receives this module's content position, which it reports back on
            // replay.
            final DetailVideoEndcardFragment endcardFragment = DetailVideoEndcardFragment.newInstance(mContentPosition);
            fragmentManager.beginTransaction().add(R.id.detail_video_player_wrapper, endcardFragment, ENDCARD_TAG)
                .commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();

        } else {
            // An endcard that already exists is reused and only raised above the player views.
            fragment.getView().bringToFront();
        }

        // The subclass reset runs in both cases, after the endcard is in place.
        reset();
    }

    /**
     * Hide the endcard fragment.
     */
    protected void hideEndcard() {
        final FragmentManager fragmentManager = getChildFragmentManager();
        final Fragment fragment = fragmentManager.findFragmentByTag(ENDCARD_TAG);

        if (fragment != null) {
            // Removal is applied immediately in the same way, so isEndcardShown returns false
            // right afterwards; with no endcard present, nothing happens.
            fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * Callback interface.
     */
    public interface OnPlayerStateChangedListener {

        /**
         * Every callback except onPlayerVideoShare carries the module's content position, so the
         * host can tell which module raised it.
         */
        void onPlayerKeyFactEnded(final int position);

        void onPlayerKeyFactStarted(final int position);

        void onPlayerVideoEnd(final int position);

        void onPlayerVideoError(final int position, final String messageId);

        void onPlayerVideoPause(final int position);

        void onPlayerVideoPlay(final int position);

        void onPlayerVideoShare();

        void onPlayerVideoStart(final int position);
    }
}
