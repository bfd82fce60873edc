/*
 * Plays a YouTube video for a details page through a shared VideoPlayerFragment hosting the
 * YouTube player, shown over the base class's poster wrapper. onPosterShown finds or adds that
 * player fragment under the tag "youtube-frag", hidden, and schedules initialization;
 * onPosterClicked fetches the player, installs playback and state listeners, and loads videoId
 * from videoTime. A Handler runs initialization for message 1 and, for message 2, reloads the
 * video at its saved time and pauses it once loaded. The flags playerLoaded, pauseOnLoad and
 * initializing track this progress and are reset in onPause, onEndCardShown and onDestroy. The
 * player fragment fades in over the poster once a video loads and is hidden again when it ends or
 * the end card shows.
 */
package com.ralmetec.dailycuriosity.detail;

import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.VideoApi;
import com.ralmetec.dailycuriosity.view.VideoPlayerFragment;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A fragment for detailed video playing using the
 * {@link com.google.android.youtube.player.YouTubePlayer} API.
 */
public class YouTubeVideoFragment extends BaseVideoFragment implements YouTubePlayer.OnInitializedListener {

    public static final  String TAG = "YouTubeVideoFragment";
    /**
     * Static, so it is shared by all instances: only one fragment at a time runs the find-or-add
     * of the player fragment in onPosterShown.
     */
    private static final Object setupLock = new Object();

    /**
     * Listeners with empty bodies, installed by onEndCardShown in place of the live ones so that
     * callbacks from the hidden player no longer act on this fragment.
     */
    class EmptyPlaybackEventListener implements YouTubePlayer.PlaybackEventListener {
        @Override
        public void onPlaying() {
        }

        @Override
        public void onPaused() {
        }

        @Override
        public void onStopped() {
        }

        @Override
        public void onBuffering(final boolean buffering) {
        }

        @Override
        public void onSeekTo(final int i) {
        }
    }

    class EmptyPlayerStateChangeListener implements YouTubePlayer.PlayerStateChangeListener {
        @Override
        public void onLoading() {
        }

        @Override
        public void onLoaded(final String s) {
        }

        @Override
        public void onAdStarted() {
        }

        @Override
        public void onVideoStarted() {
        }

        @Override
        public void onVideoEnded() {
        }

        @Override
        public void onError(final YouTubePlayer.ErrorReason reason) {
        }
    }

    /**
     * Skipped when the player has loaded, initialization is already running, or there is no player
     * fragment. initializing is cleared by either initialization callback, or here if initialize
     * throws, in which case the player fragment is dropped until onPosterShown finds it again.
     */
    private final Runnable initPlayerRunnable = new Runnable() {
        @Override
        public void run() {
            if (!playerLoaded && !initializing.get() && playerFragment != null) {
                initializing.set(true);
                try {
                    playerFragment.initialize("YOUTUBE_API_KEY_PLACEHOLDER", YouTubeVideoFragment.this);
                } catch (final Exception e) {
                    initializing.set(false);
                    playerFragment = null;
                    Log.e(TAG, "mYouTubePlayerInitRunnable", e);
                }
            }
        }
    };

    /**
     * Used after onResume: pauseOnLoad makes the first onLoaded pause the video, so it is restored
     * at its time without playing.
     */
    private final Runnable playRunnable = new Runnable() {
        @Override
        public void run() {
            pauseOnLoad = true;
            onPosterClicked();
        }
    };

    /**
     * Created with no Looper argument, so it runs on the thread that constructs the fragment;
     * message 1 runs initialization and message 2 the reload-and-pause.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    initPlayerRunnable.run();
                    break;
                case 2:
                    playRunnable.run();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * We need some extra space if this is a content item video as there is associated content that is
     * padding at the top.
     */
    private final static int videoTopPadding = (int) ((AppConfig.scale + 0.5f) * 12);

    /**
     * True from the call to initialize until a result callback, an exception, onPause or
     * onEndCardShown clears it; while true, onPosterClicked does nothing.
     */
    private final AtomicBoolean initializing = new AtomicBoolean(false);

    /**
     * playerLoaded is set by the first onLoaded after a load and blocks repeat handling;
     * pauseOnLoad asks that first onLoaded to pause.
     */
    private boolean playerLoaded;
    private boolean pauseOnLoad;

    /**
     * Found or created in onPosterShown, and set to null when initialization fails, after which
     * clicks are ignored until the poster is shown again.
     */
    private VideoPlayerFragment playerFragment;
    private YouTubePlayer youTubePlayer;

    /**
     * Creates a new instance of the YouTubeVideoFragment, initialized with required arguments.
     */
    public static YouTubeVideoFragment newInstance(final String contentTitle, final String contentSubtitle, final VideoApi
            video, final int position) {
        // No arguments bundle is set; all values go straight into fields.
        final YouTubeVideoFragment fragment = new YouTubeVideoFragment();
        fragment.title = contentTitle;
        fragment.subtitle = contentSubtitle;
        fragment.index = position;
        fragment.video = video;
        return fragment;
    }

    public void play() {
        // Does nothing before a player exists or while it is already playing.
        if (youTubePlayer != null && !youTubePlayer.isPlaying()) {
            youTubePlayer.play();
        }
    }

    @Override
    public void onPlaybackStarted() {
        // Goes through goToTime, so replay starts at the beginning.
        onPlaybackProgress(0f);
    }

    @Override
    public void onPlaybackPaused() {
        // Pausing is tried only while playing; an IllegalStateException from the player is logged
        // and ignored.
        if (youTubePlayer != null && youTubePlayer.isPlaying()) {
            try {
                youTubePlayer.pause();
            } catch (IllegalStateException e) {
                Log.e(TAG, "onPause", e);
            }
        }
    }

    @Override
    public void onPlaybackProgress(final float time) {
        // Seconds are converted to milliseconds, rounded to the nearest one. For example, 12.3 s
        // becomes 12300 ms.
        final int convertedTime = (int) (time * 1000 + 0.5f);
        // Before a video has loaded, the time is stored and a load is started through
        // onPosterClicked, which hands videoTime to loadVideo; afterwards the player seeks
        // directly.
        if (youTubePlayer == null || !playerLoaded) {
            videoTime = convertedTime;
            onPosterClicked();
        } else {
            youTubePlayer.seekToMillis(convertedTime);
        }
    }

    @Override
    public void onEndCardShown() {
        // Shows the poster wrapper again and, if a player exists, pauses it, hides the player
        // fragment at once via executePendingTransactions, clears the flags and swaps in the empty
        // listeners.
        progressBar.setVisibility(View.GONE);
        playerWrapper.setVisibility(View.VISIBLE);
        if (youTubePlayer != null) {
            onPlaybackPaused();
            final FragmentManager fragmentManager = getActivity().getFragmentManager();
            if (fragmentManager != null) {
                fragmentManager.beginTransaction()
                        .hide(playerFragment)
                        .commitAllowingStateLoss();
                fragmentManager.executePendingTransactions();
            }
            mediaReady = false;
            playerLoaded = false;
            ended = false;
            initializing.set(false);
            // The position is saved so the next load in onPosterClicked continues from it.
            videoTime = youTubePlayer.getCurrentTimeMillis();
            youTubePlayer.setPlaybackEventListener(new EmptyPlaybackEventListener());
            youTubePlayer.setPlayerStateChangeListener(new EmptyPlayerStateChangeListener());
        }
    }

    public boolean isPlaying() {
        return youTubePlayer != null && youTubePlayer.isPlaying();
    }

    @Override
    public int getVideoTime() {
        // -1 means there is no player.
        return youTubePlayer != null ? youTubePlayer.getCurrentTimeMillis() : -1;
    }

    @Override
    public int getContentHeight() {
        // Adds the fixed top padding to the base height.
        return super.getContentHeight() + videoTopPadding;
    }

    /**
     * Sets up the video player UI.
     */
    @Override
    protected void onPosterShown() {
        // Reuses a player fragment already registered under "youtube-frag", taking its player and
        // clearing initializing; otherwise adds a hidden one and posts initialization 500 ms later
        // unless message 1 is already pending. executePendingTransactions applies the replace
        // right away so the fragment is findable immediately.
        synchronized (setupLock) {
            final FragmentManager fragmentManager = getActivity().getFragmentManager();
            if (fragmentManager != null) {
                playerFragment = (VideoPlayerFragment) fragmentManager.findFragmentByTag("youtube-frag");
                if (playerFragment == null) {
                    playerFragment = VideoPlayerFragment.newInstance();
                    fragmentManager.beginTransaction()
                            .replace(R.id.topic_video_fragment_container, playerFragment, "youtube-frag")
                            .setCustomAnimations(R.animator.fade_out, R.animator.fade_in)
                            .hide(playerFragment)
                            .commitAllowingStateLoss();
                    fragmentManager.executePendingTransactions();
                    if (!handler.hasMessages(1)) {
                        handler.sendEmptyMessageDelayed(1, 500);
                    }
                } else {
                    youTubePlayer = playerFragment.getPlayer();
                    initializing.set(false);
                }
            }
        }
        // Queues the video in whichever player fragment was found or created; skipped if there is
        // none.
        if (playerFragment != null) {
            playerFragment.queueVideo(videoId);
        }
    }

    @Override
    protected void onPosterClicked() {
        // Ignored while initialization runs or without a player fragment. If the fragment has no
        // player yet and nothing has loaded, initialization is requested at once through message 1
        // instead of loading.
        if (!initializing.get() && playerFragment != null) {
            youTubePlayer = playerFragment.getPlayer();
            if (youTubePlayer != null) {
                // clicking play means the endcard should be hidden
                hideEndCard();
                // notify the listener we are going to try to start the video
                listener.onPlayerSeek(index);
                // show the spinner
                progressBar.setVisibility(View.VISIBLE);
                try {
                    // Each load replaces both listeners. onPaused saves the position to videoTime,
                    // and the buffering flag kept by onBuffering stops a pause during buffering
                    // from reaching onPlayerError.
                    youTubePlayer.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
                        private boolean buffering = false;

                        @Override
                        public void onPlaying() {
                            ended = true;
                            if (listener != null) {
                                listener.onPlayerBuffer(index);
                            }
                        }

                        @Override
                        public void onPaused() {
                            ended = false;
                            if (!buffering && listener != null) {
                                listener.onPlayerError(index);
                            }
                            videoTime = youTubePlayer.getCurrentTimeMillis();
                        }

                        @Override
                        public void onStopped() {
                            ended = false;
                        }

                        @Override
                        public void onBuffering(final boolean b) {
                            buffering = b;
                        }

                        @Override
                        public void onSeekTo(final int i) {
                        }
                    });
                    youTubePlayer.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
                        @Override
                        public void onLoading() {
                        }

                        @Override
                        public void onLoaded(final String s) {
                            // Only the first onLoaded of a load cycle acts; playerLoaded stays
                            // true until onPause, onEndCardShown or onDestroy reset it.
                            if (playerLoaded) {
                                return;
                            }
                            playerLoaded = true;
                            // video successfully loaded so we hide the progress bar
                            progressBar.setVisibility(View.GONE);
                            // hide the default video player while the video fragment is displayed
                            playerWrapper.setVisibility(View.INVISIBLE);
                            final FragmentManager fragmentManager = getActivity().getFragmentManager();
                            // The fade-in is committed only when the player fragment is hidden.
                            if (fragmentManager != null && playerFragment.isHidden()) {
                                fragmentManager.beginTransaction()
                                        .setCustomAnimations(R.animator.fade_in, R.animator.fade_out)
                                        .show(playerFragment)
                                        .commitAllowingStateLoss();
                            }
                            // Set by playRunnable, so a restored video is loaded at its time and
                            // then paused.
                            if (pauseOnLoad) {
                                pauseOnLoad = false;
                                onPlaybackPaused();
                            }
                        }

                        @Override
                        public void onAdStarted() {
                        }

                        @Override
                        public void onVideoStarted() {
                            ended = true;
                        }

                        @Override
                        public void onVideoEnded() {
                            ended = false;
                            // hide the video fragment and show the default video player again
                            playerWrapper.setVisibility(View.VISIBLE);
                            // The hide is executed at once, before the end card is shown and the
                            // listener is told.
                            final FragmentManager fragmentManager = getActivity().getFragmentManager();
                            if (fragmentManager != null) {
                                fragmentManager.beginTransaction()
                                        .hide(playerFragment)
                                        .commitAllowingStateLoss();
                                fragmentManager.executePendingTransactions();
                            }
                            showEndCard();
                            if (listener != null) {
                                listener.onPlayerReady(index);
                            }
                        }

                        @Override
                        public void onError(final YouTubePlayer.ErrorReason errorReason) {
                            // A given reason is reported and logged; the spinner is hidden either
                            // way.
                            if (errorReason != null) {
                                if (listener != null) {
                                    listener.onPlayerEvent(index, errorReason.toString());
                                }
                                Log.e(TAG, "onError: reason=" + errorReason.toString());
                            }
                            // hide the progress bar
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                    // videoTime is in milliseconds, so a saved position or an onPlaybackProgress
                    // target carries over into the load.
                    youTubePlayer.loadVideo(videoId, videoTime);
                } catch (Exception e) {
                    // On failure the player is dropped, so the next click fetches it again from
                    // the player fragment.
                    Log.e(TAG, "onClick: player is not ready", e);
                    youTubePlayer = null;
                    // hide the progress bar since the player could not be used
                    progressBar.setVisibility(View.GONE);
                }
            } else if (!playerLoaded && !handler.hasMessages(1)) {
                handler.sendEmptyMessage(1);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new instance starts unloaded with no pending pause.
        playerLoaded = false;
        pauseOnLoad = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (youTubePlayer != null && !isEndCardShown()) {
            if (playerLoaded) {
                playerWrapper.setVisibility(View.VISIBLE);
            }
            // With a player and no end card, the video is reloaded at the saved time and paused
            // 500 ms later, only if a position exists and message 2 is not already queued.
            if (videoTime > 0 && !handler.hasMessages(2)) {
                handler.sendEmptyMessageDelayed(2, 500);
            }
        }
    }

    @Override
    public void onPause() {
        // Removes pending initialization and reload messages so none fire while paused.
        handler.removeCallbacksAndMessages(null);
        try {
            // The position is saved before the flags are reset; an IllegalStateException drops the
            // player so it is fetched again later.
            if (playerLoaded && youTubePlayer != null) {
                videoTime = youTubePlayer.getCurrentTimeMillis();
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "onPause: player is not ready", e);
            youTubePlayer = null;
        }
        // Clearing playerLoaded makes the next onLoaded or onPlaybackProgress start over.
        playerLoaded = false;
        pauseOnLoad = false;
        initializing.set(false);
        super.onPause();
    }

    /**
     * super is not called, so BaseVideoFragment adds nothing to outState either.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // state is intentionally not saved
    }

    @Override
    public void onDestroy() {
        // Drops the references and clears the flags; the player fragment is not removed from the
        // FragmentManager here.
        playerFragment = null;
        if (youTubePlayer != null) {
            youTubePlayer = null;
        }
        mediaReady = false;
        playerLoaded = false;
        ended = false;
        super.onDestroy();
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean b) {
        // The player is kept only while the player fragment exists; it gets the default style with
        // no fullscreen button or audio-focus handling, is handed to the fragment and gets a first
        // loadVideo call. Any exception drops both player and fragment, and finally clears
        // initializing on every path.
        try {
            if (playerFragment != null) {
                youTubePlayer = player;
                youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
                youTubePlayer.setShowFullscreenButton(false);
                youTubePlayer.setManageAudioFocus(false);
                try {
                    playerFragment.setPlayer(youTubePlayer);
                    youTubePlayer.loadVideo("NOOP");
                } catch (final Exception e) {
                    Log.e(TAG, "onInitializationSuccess: player is not ready", e);
                    youTubePlayer = null;
                    playerFragment = null;
                }
            }
        } catch (final Exception e) {
            youTubePlayer = null;
            playerFragment = null;
            Log.e(TAG, "onInitializationSuccess", e);
        } finally {
            initializing.set(false);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        // Clears the player state so a later onPosterShown can start over; the reason is reported
        // only when the fragment is not detached and a result is given.
        initializing.set(false);
        youTubePlayer = null;
        playerFragment = null;
        if (!isDetached() && result != null) {
            if (listener != null) {
                listener.onPlayerEvent(index, result.toString());
            }
            Log.e(TAG, "onError: reason=" + result.toString());
        }
    }
}
