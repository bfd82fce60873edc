/*
 * Plays one video ad through a single MediaPlayer. Playback starts on the inline TextureView of a
 * VideoAdView and, after a click or auto-play, moves to a TextureView inside a full-screen Dialog
 * whose views come from VideoManager.sharedControls. createPlayer prepares the player
 * asynchronously, and its prepared callback either opens full screen, resumes full-screen playback
 * or plays inline when the view is visible enough. play, pausePlayback, restoreFromDialog and the
 * player and view listeners all read and write the flags paused, completed, prepared and
 * fullscreen. They also share savedPosition, the millisecond resume point that carries playback
 * across pauses and surface switches. A runnable that reschedules itself refreshes the seek bar
 * every 100 ms, and tracker events and section updates are fired as the state changes.
 */
package net.sydalor.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

class VideoAdController {
    /**
     * Set to true in the prepared callback and to false when the inline surface is destroyed and
     * the player released; pausePlayback, the focus listener and the progress updater do nothing
     * with the player while it is false.
     */
    boolean prepared;
    int playOffset;
    VideoAdView adView;
    /**
     * Set when the prepared player is visible enough and unpaused, and on entering full screen;
     * cleared on completion. The prepared callback starts inline playback only while this is set.
     */
    boolean shouldPlay;
    /**
     * enterFullscreen fires "unmute" for auto-play in-feed ads only while this is false and resets
     * it to false otherwise. The full-screen surface listener dismisses the dialog on destroy only
     * while it is false.
     */
    boolean userUnmuted;
    AdContent adData;
    /**
     * First entry of the ad's video sources whose URL ends in a recognised container suffix, or
     * null when none does.
     */
    String videoUrl;
    /**
     * play mutes the player while this is false. enterFullscreen sets it to true, so full-screen
     * playback is audible.
     */
    boolean soundOn;
    /**
     * Set by the completion listener. Cleared when play starts the player, when a view click opens
     * full screen, and at the end of restoreFromDialog.
     */
    boolean completed;
    /**
     * The pause that the user or audio focus asked for. play returns without doing anything while
     * it is set, so resume paths clear it before calling play.
     */
    boolean paused;
    int pendingOffset;
    /**
     * Taken from the constructor's isFullScreen argument. The prepared callback uses it once to
     * open full screen and then clears it.
     */
    boolean autoPlay;
    /**
     * Resume position in milliseconds. Pause, seek and focus loss save the player's position here,
     * completion resets it to 0, and play, startFullscreenPlayback and restoreFromDialog seek to
     * it before starting.
     */
    int savedPosition;
    boolean fullscreen;
    /**
     * Makes sure the prepared callback fires "videoStart" only once per controller; clicks and
     * play can still fire it separately when the end-card overlay is showing.
     */
    boolean videoStartSent;
    VideoTracker tracker;

    /**
     * Bound to the thread that builds the controller. postProgressUpdate posts progressUpdater on
     * it from the UI thread, and pause and seek paths remove it from here.
     */
    private final Handler handler = new Handler();

    private MediaPlayer mediaPlayer;
    private Dialog fullscreenDialog = null;
    private SeekBar seekBar;
    private ImageButton playButton;
    private MediaController mediaController;
    /**
     * The last Surface built on the full-screen texture, kept so it can be released once the
     * player has switched to a newer one.
     */
    private Surface fullscreenSurface;
    /**
     * The inline counterpart of fullscreenSurface, built by restoreFromDialog; the Surface that
     * createPlayer builds is not stored here.
     */
    private Surface inlineSurface;
    /**
     * Cleared by startFullscreenPlayback. While it is set together with fullscreen, the prepared
     * callback reopens the dialog and enterFullscreen skips the "fullscreen" event.
     */
    public boolean switchingToFullscreen = false;
    private AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    private boolean seeking;
    /**
     * Section looked up by the ad's sectionId. Its extras get onVideoUpdated after each change of
     * playback state.
     */
    SectionState adEvents;
    /**
     * Percentage of the video view that must be on screen. isVisibleEnough compares with a strict
     * greater-than.
     */
    int visibilityThreshold;

    /**
     * Every step is inside one try, so an exception is only logged, and any field after the
     * failing step keeps its default; for example, the focus listener and audio manager stay null.
     */
    VideoAdController(AdContent adContent, VideoAdView videoAdView, MediaController mediaController, boolean isFullScreen) {
        try {
            adData = adContent;
            this.mediaController = mediaController;
            this.autoPlay = isFullScreen;
            // Runs after adData is assigned, because findVideoSource reads the ad's source list
            // through that field.
            videoUrl = findVideoSource();
            adEvents = SectionRegistry.getInstance().getSection(adContent.sectionId);
            tracker = new VideoTracker(adContent);
            // Auto-play in-feed ads use the configured fraction as a whole percent, truncated by
            // the cast: 0.5 gives 50 and 0.555 gives 55. Every other ad type uses 50.
            if (adContent.adType.equals(AdContent.AdType.IN_FEED_AUTO_PLAY_VIDEO))
                visibilityThreshold = (int) (adContent.autoPlaySettings.minViewableArea * 100.0F);
            else
                visibilityThreshold = 50;
            // Must run before the audio manager lookup, because getContext reads the context from
            // the bound view and returns null without one.
            bindView(videoAdView);
            focusListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    // Gaining focus restores full volume only if the player is already playing.
                    // Both kinds of loss save the position and set paused, so play stays blocked
                    // until a resume path clears the flag. The ducking cases only log.
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            AdSdk.log("AUDIOFOCUS_GAIN");
                            if (prepared && mediaPlayer.isPlaying()) {
                                mediaPlayer.setVolume(1.0f, 1.0f);
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            AdSdk.log("AUDIOFOCUS_LOSS_TRANSIENT");
                            if (prepared && mediaPlayer.isPlaying()) {
                                savedPosition = mediaPlayer.getCurrentPosition();
                                paused = true;
                                mediaPlayer.pause();
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            AdSdk.log("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS:
                            AdSdk.log("AUDIOFOCUS_LOSS");
                            if (prepared && mediaPlayer.isPlaying()) {
                                savedPosition = mediaPlayer.getCurrentPosition();
                                paused = true;
                                mediaPlayer.pause();
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                            AdSdk.log("AUDIOFOCUS_GAIN_TRANSIENT");
                            if (prepared && mediaPlayer.isPlaying()) {
                                mediaPlayer.setVolume(1.0f, 1.0f);
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                            AdSdk.log("AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                            break;
                    }
                }
            };
            // If the bound view has no video view, getContext returns null and this call throws
            // into the catch below, leaving audioManager null.
            audioManager =
                    (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        } catch (Exception e) {
            AdSdk.log(e.getMessage());
        }
    }

    /**
     * Registers the inline surface callbacks and the click handlers. A player is created only once
     * the inline SurfaceTexture exists, because createPlayer wraps that texture in its Surface.
     */
    void bindView(final VideoAdView videoAdView) {
        this.adView = videoAdView;
        adView.getVideoView().setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                // Each time the texture becomes available, a new player is built and prepared for
                // this surface.
                createPlayer();
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                logDebug("Releasing from main SurfaceTexture destroyed");
                // Returning true lets the system release the SurfaceTexture. The player is
                // released first, and prepared is cleared so that pause and focus handling skip
                // it.
                mediaPlayer.release();
                prepared = false;
                return true;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }
        });
        // The end-card overlay starts hidden; completion and restore paths show it again when the
        // ad's settings ask for it.
        adView.getOverlayView().setVisibility(View.GONE);
        // A tap on the container counts as a headline click and opens full screen. completed and
        // paused are then cleared, so startFullscreenPlayback may start the player once the
        // dialog's surface is ready.
        adView.getContainerView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tracker.fireContentEvent("adHeadlineClick");
                enterFullscreen();
                completed = false;
                paused = false;
                tracker.parseProgressTracking(getDuration());
                adEvents.extras.onVideoUpdated(VideoAdController.this);
            }
        });
        // A tap on the video does the same as a container tap. It also counts as a new start when
        // tapped from the end card, and it hides the replay button and overlay so the inline view
        // is clear once full screen closes.
        adView.getVideoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.fireContentEvent("click");
                if (videoAdView.getOverlayView() != null && videoAdView.getOverlayView().isShown()) {
                    tracker.fireContentEvent("videoStart");
                }
                enterFullscreen();
                completed = false;
                paused = false;
                tracker.parseProgressTracking(getDuration());
                adEvents.extras.onVideoUpdated(VideoAdController.this);
                if (videoAdView.getReplayButton() != null)
                    videoAdView.getReplayButton().setVisibility(View.GONE);
                if (videoAdView.getOverlayView() != null)
                    videoAdView.getOverlayView().setVisibility(View.GONE);
            }
        });
    }

    /**
     * Creates a player only if none exists yet; createPlayer needs the inline SurfaceTexture to
     * already be available.
     */
    void ensurePlayer() {
        if (mediaPlayer == null)
            createPlayer();
    }

    /**
     * Resumes from savedPosition on whichever surface the player currently uses. Callers clear
     * paused first, because a set flag makes this return at once.
     */
    void play() {
        try {
            if (paused) {
                return;
            }
            // With sound off the player is silenced. With sound on, full volume is set only when
            // audio focus is granted, and a refusal leaves the current volume as it is.
            if (!soundOn) {
                mediaPlayer.setVolume(0.0f, 0.0f);
            } else {
                if (requestAudioFocus()) {
                    mediaPlayer.setVolume(1.0f, 1.0f);
                }
            }
            // An overlay that is still shown means playback is restarting from the end card, so it
            // is reported as a new start.
            if (adView.getOverlayView() != null && adView.getOverlayView().isShown()) {
                tracker.fireContentEvent("videoStart");
            }
            if (playButton != null) {
                playButton.setBackgroundResource(0);
                playButton.setImageResource(ResourceIds.DrawableIds.pause);
            }
            resizeToVideo(adView.getVideoView());
            adView.getOverlayView().setVisibility(View.GONE);
            adView.getReplayButton().setVisibility(View.GONE);

            logDebug("Seeking to position: " + savedPosition);
            // Seeking before start makes playback continue from where the last pause, focus loss
            // or surface switch left it.
            mediaPlayer.seekTo(savedPosition);
            logDebug("Starting");
            mediaPlayer.start();
            completed = false;

            // Restarts the progress loop that pausePlayback stopped, then passes the current
            // position and duration to the tracker.
            postProgressUpdate();
            tracker.setLastPosition((float) getPosition());
            tracker.parseProgressTracking(getDuration());
            adEvents.extras.onVideoUpdated(this);
            // In landscape the shared title moves to a single ellipsized line at the top left,
            // beside the description, and the gradient backdrop is removed. In portrait only the
            // controls container is made visible.
            int orientation = getContext().getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (VideoManager.sharedControls.getTitleView() != null) {
                    View parentView = ((View) VideoManager.sharedControls.getTitleView().getParent());
                    if (parentView != null) {
                        parentView.setBackground(null);
                    }
                    VideoManager.sharedControls.getVideoView().setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)VideoManager.sharedControls.getTitleView().getLayoutParams();
                    // addRule with 0 clears the ABOVE and CENTER_HORIZONTAL rules that
                    // pausePlayback adds, so the paused and playing title layouts can swap back
                    // and forth.
                    layoutParams.addRule(RelativeLayout.ABOVE, 0);
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                    // Margins are raw pixels, not density-independent units.
                    layoutParams.setMargins(12, 0, 12, 0);
                    layoutParams.addRule(RelativeLayout.LEFT_OF, VideoManager.sharedControls.getDescriptionView().getId());
                    if (VideoManager.sharedControls.getTitleView() != null) {
                        VideoManager.sharedControls.getTitleView().setEllipsize(TextUtils.TruncateAt.END);
                        VideoManager.sharedControls.getTitleView().setMaxLines(1);
                        VideoManager.sharedControls.getTitleView().setLayoutParams(layoutParams);
                    }
                    if (VideoManager.sharedControls.getVideoContainer() != null) {
                        VideoManager.sharedControls.getVideoContainer().setVisibility(View.VISIBLE);
                    }
                    showViews();
                    if (VideoManager.sharedControls.getReplayButton() != null)
                        VideoManager.sharedControls.getReplayButton().setVisibility(View.INVISIBLE);
                    if (VideoManager.sharedControls.getCaptionView() != null)
                        VideoManager.sharedControls.getCaptionView().setVisibility(View.INVISIBLE);
                }
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (VideoManager.sharedControls.getVideoContainer() != null && !VideoManager.sharedControls.getVideoContainer().isShown()) {
                    VideoManager.sharedControls.getVideoContainer().setVisibility(View.VISIBLE);
                }
            }
            // Controls stay up for 5 seconds after each start and are then hidden if playback is
            // still running.
            scheduleHideControls();
        } catch (Exception e) {
            AdSdk.log(e.getMessage());
        }
    }

    /**
     * Saves the resume point, stops the progress loop and switches the shared controls to the
     * paused layout. It does not set paused itself: enterFullscreen uses it for a temporary stop,
     * while user pauses set paused as well.
     */
    void pausePlayback() {
        try {
            // Does nothing before the player is prepared, so a pause requested during preparation
            // is lost.
            if (!prepared)
                return;

            if (adView != null && !completed)
                adView.getReplayButton().setVisibility(View.VISIBLE);

            // A finished video gets 0, so the next play restarts from the beginning. Otherwise the
            // live position is kept, for example 12 340 ms.
            if (completed) {
                savedPosition = 0;
            } else {
                logDebug("Requesting position: " + savedPosition + " (old) -> " + mediaPlayer.getCurrentPosition() + " (new)");
                savedPosition = mediaPlayer.getCurrentPosition();
            }
            if (playButton != null) {
                playButton.setBackgroundResource(0);
                playButton.setImageResource(ResourceIds.DrawableIds.play);
            }
            playOffset = 0;
            // Reports the time watched up to this position as an increment, not a total;
            // completion reports the total instead.
            tracker.fireTimeOnContentTracking(getPosition(), VideoTracker.TimeOnContentMode.NtvTimeOnContentValueIncrement);
            logDebug("Pausing");
            mediaPlayer.pause();
            // Focus is abandoned only if the player still reports playing after the pause call.
            if (this.isPlayerPlaying()) {
                abandonAudioFocus();
            }
            // removeCallbacks drops every queued copy of the updater, so the seek bar freezes at
            // the paused position.
            if (handler != null)
                handler.removeCallbacks(progressUpdater);

            int orientation = getContext().getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (VideoManager.sharedControls.getDescriptionView() != null) {
                    View parentView = ((View) VideoManager.sharedControls.getDescriptionView().getParent());
                    applyGradientBackground();
                    if (VideoManager.sharedControls.getVideoContainer() != null) {
                        VideoManager.sharedControls.getVideoContainer().setVisibility(View.VISIBLE);
                    }
                    if (VideoManager.sharedControls.getDescriptionView() != null)
                        VideoManager.sharedControls.getDescriptionView().setVisibility(View.VISIBLE);
                    if (VideoManager.sharedControls.getFullscreenButton() != null)
                        VideoManager.sharedControls.getFullscreenButton().setVisibility(View.VISIBLE);

                    // Reverses play's landscape title layout: it clears the top-left rules,
                    // centres the title above the caption and allows up to four unellipsized
                    // lines, with margins of 10, 50, 10 and 10 pixels.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                            VideoManager.sharedControls.getTitleView().getLayoutParams();
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, 0);
                    layoutParams.addRule(RelativeLayout.LEFT_OF, 0);
                    layoutParams.addRule(RelativeLayout.ABOVE, VideoManager.sharedControls.getCaptionView().getId());
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    layoutParams.setMargins(10, 50, 10, 10);

                    if (VideoManager.sharedControls.getTitleView() != null) {
                        VideoManager.sharedControls.getTitleView().setEllipsize(null);
                        VideoManager.sharedControls.getTitleView().setMaxLines(4);
                        VideoManager.sharedControls.getTitleView().setLayoutParams(layoutParams);
                    }
                    restoreLayout();
                }

            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (VideoManager.sharedControls.getVideoContainer() != null) {
                    VideoManager.sharedControls.getVideoContainer().setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            AdSdk.log(e.getMessage());
        }
    }

    /**
     * Puts the gradient drawable behind the description's parent. play's landscape branch clears
     * that background again.
     */
    private void applyGradientBackground() {
        if (VideoManager.sharedControls.getDescriptionView() != null) {
            View parentView = ((View) VideoManager.sharedControls.getDescriptionView().getParent());
            Drawable background = ContextCompat.getDrawable(getContext(), ResourceIds.DrawableIds.gradient);
            if (parentView != null) {
                parentView.setBackground(background);
            }
        }
    }

    /**
     * Uses the shared replay button's visibility as the paused indicator: in landscape the paused
     * layout shows it and play hides it. Shown means resume, anything else means pause.
     */
    private void toggleFullscreen() {
        if (VideoManager.sharedControls.getReplayButton() != null && VideoManager.sharedControls.getReplayButton().isShown()) {
            paused = false;
            play();
        } else {
            paused = true;
            pausePlayback();
        }
    }

    /**
     * Each call posts a new delayed runnable on a Handler for the calling thread, and none is ever
     * removed. A runnable posted before a pause still fires, but does nothing while paused or
     * completed is set.
     */
    private void scheduleHideControls() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    int orientation = getContext().getResources().getConfiguration().orientation;
                    if (!paused && !completed) {
                        // Landscape hides every overlaid control for an unobstructed picture;
                        // portrait hides only the controls container.
                        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            if (VideoManager.sharedControls.getVideoContainer() != null && VideoManager.sharedControls.getVideoContainer().isShown()) {
                                if (VideoManager.sharedControls.getVideoContainer() != null) {
                                    VideoManager.sharedControls.getVideoContainer().setVisibility(View.INVISIBLE);
                                }
                                if (VideoManager.sharedControls.getReplayButton() != null) {
                                    VideoManager.sharedControls.getReplayButton().setVisibility(View.INVISIBLE);
                                }
                                if (VideoManager.sharedControls.getDescriptionView() != null) {
                                    VideoManager.sharedControls.getDescriptionView().setVisibility(View.INVISIBLE);
                                }
                                if (VideoManager.sharedControls.getTitleView() != null) {
                                    VideoManager.sharedControls.getTitleView().setVisibility(View.INVISIBLE);
                                }
                                if (VideoManager.sharedControls.getCaptionView() != null) {
                                    VideoManager.sharedControls.getCaptionView().setVisibility(View.INVISIBLE);
                                }
                                if (VideoManager.sharedControls.getCtaButton() != null) {
                                    VideoManager.sharedControls.getCtaButton().setVisibility(View.INVISIBLE);
                                }
                                if (VideoManager.sharedControls.getFullscreenButton() != null) {
                                    VideoManager.sharedControls.getFullscreenButton().setVisibility(View.INVISIBLE);
                                }
                            }
                        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                            if (VideoManager.sharedControls.getVideoContainer() != null && VideoManager.sharedControls.getVideoContainer().isShown()) {
                                if (VideoManager.sharedControls.getVideoContainer() != null) {
                                    VideoManager.sharedControls.getVideoContainer().setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    AdSdk.log(e.getMessage());
                }
            }
        }, 5000);
    }


    /**
     * Builds and configures a fresh player on the inline surface and installs the prepared,
     * completion, error and buffering listeners. The previous player is replaced in the field
     * without being released here.
     */
    private void createPlayer() {
        logDebug("Instantiating new instance");
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.reset();
            logDebug("Setting data source: " + AdSdk.getVideoCache().cacheFile(videoUrl));
            // The data source is the path that the video cache gives for videoUrl, not the remote
            // URL.
            mediaPlayer.setDataSource(AdSdk.getVideoCache().cacheFile(videoUrl));
            logDebug("Setting surface to main TextureView");
            // This Surface wraps the inline texture and is not stored, so restoreFromDialog later
            // builds its own Surface for the same texture.
            mediaPlayer.setSurface(new Surface(adView.getVideoView().getSurfaceTexture()));
            logDebug("Preparing async");
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    logDebug("Prepared");
                    prepared = true;
                    if (adView.getPlayButton() != null) {
                        adView.getPlayButton().setVisibility(View.GONE);
                    }
                    // Playback is armed only when the view is visible enough and not paused. A
                    // paused video instead shows the replay button.
                    if (isVisibleEnough() && paused == false) {
                        shouldPlay = true;
                        postProgressUpdate();
                    } else if (paused) {
                        adView.getReplayButton().setVisibility(View.VISIBLE);
                    }

                    logDebug("Visible? " + isVisibleEnough() + " Should play? " + shouldPlay);
                    // Seeking and then starting and pausing leaves the player in the paused state
                    // at savedPosition instead of merely prepared, before any branch below starts
                    // it.
                    mediaPlayer.seekTo(savedPosition);
                    mediaPlayer.start();
                    mediaPlayer.pause();
                    // autoPlay opens the dialog once and is then cleared. A player rebuilt while
                    // switching to full screen reopens the dialog. One rebuilt while already full
                    // screen only rebinds to the dialog's surface.
                    if (autoPlay ||
                            (switchingToFullscreen && fullscreen)
                            ) {
                        autoPlay = false;
                        enterFullscreen();
                    } else if (fullscreen) {
                        startFullscreenPlayback();
                    } else if (isVisibleEnough() && shouldPlay) {
                        // A finished video shows the end card instead of replaying when the ad has
                        // no auto-play settings or its onVideoEnd value is 1. The return also
                        // skips the videoStart event below.
                        if (adData != null && completed
                                && (adData.autoPlaySettings == null || adData.autoPlaySettings.onVideoEnd == 1)) {
                            adView.getReplayButton().setVisibility(View.GONE);
                            adView.getOverlayView().setVisibility(View.VISIBLE);
                            adView.getPlayButton().setVisibility(View.VISIBLE);
                            return;
                        }
                        paused = false;
                        play();
                    }

                    // Reported only for the first player this controller prepares; later rebuilds
                    // skip it.
                    if (!videoStartSent) {
                        videoStartSent = true;
                        tracker.fireContentEvent("videoStart");
                    }
                }
            });
            // At the end of the video, playback is rewound to 0, tracking totals and counters are
            // reset, the viewable tracking URL list is replaced with an empty one, and the end
            // card is shown when the ad's settings ask for it.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    try {
                        AdSdk.log("Completed");
                        completed = true;
                        shouldPlay = false;
                        savedPosition = 0;
                        tracker.fireContentEvent("videoEnd");
                        // The total watched time is reported with the final position before the
                        // tracker's lastPosition and totalWatched are zeroed for a possible
                        // replay.
                        tracker.fireTimeOnContentTracking(player.getCurrentPosition(),
                                VideoTracker.TimeOnContentMode.NtvTimeOnContentValueTotal);
                        tracker.lastPosition = 0;
                        tracker.totalWatched = 0;
                        mediaPlayer.pause();
                        mediaPlayer.seekTo(0);
                        adData.viewableTrackingUrls = new ArrayList<String>();
                        if (playButton != null) {
                            playButton.setBackgroundResource(0);
                            playButton.setImageResource(ResourceIds.DrawableIds.restart);
                        }
                        if (VideoManager.sharedControls.getVideoContainer() != null)
                            VideoManager.sharedControls.getVideoContainer().setVisibility(View.VISIBLE);
                        // In landscape the paused-style layout comes back so the restart control
                        // and text are reachable after the end.
                        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            if (VideoManager.sharedControls != null) {
                                applyGradientBackground();
                                restoreLayout();
                            }
                        }
                        if (adData != null && completed
                                && (adData.autoPlaySettings == null || adData.autoPlaySettings.onVideoEnd == 1)) {
                            if (adView.getReplayButton() != null)
                                adView.getReplayButton().setVisibility(View.GONE);
                            if (adView.getOverlayView() != null) {
                                adView.getOverlayView().setVisibility(View.VISIBLE);
                                // Removes the image that the container keeps as its view tag. The
                                // tag itself stays set, so handleKey can still find the image.
                                removeTagView();
                            }

                            if (adView.getPlayButton() != null)
                                adView.getPlayButton().setVisibility(View.VISIBLE);
                        }
                        abandonAudioFocus();
                    } catch (Exception e) {
                        AdSdk.log(e.getMessage());
                    }
                }
            });
            // Errors are only logged. Returning true tells MediaPlayer the error is handled, so
            // the completion listener is not called for it.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    switch (what) {
                        case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                            Log.e("MediaPlayer Error", "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK " + extra);
                            break;
                        case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                            Log.e("MediaPlayer Error", "MEDIA ERROR SERVER DIED " + extra);
                            break;
                        case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                            Log.e("MediaPlayer Error", "MEDIA ERROR UNKNOWN " + extra);
                            break;
                    }
                    AdSdk.log("An error occurred with the MediaPlayer: " + what + " / " + extra);
                    return true;
                }
            });
            mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
                    SeekBar seekBar = VideoManager.sharedControls.getProgressBar();
                    // Buffer progress is copied to the secondary bar only while it is below the
                    // bar's maximum. With a maximum of 100, a final 100 is skipped and the last
                    // smaller value stays.
                    if (seekBar != null && percent < seekBar.getMax()) {
                        seekBar.setSecondaryProgress(percent);
                        AdSdk.log("onBufferingUpdate percent from video state:" + percent);
                    }
                }
            });
            // Starts the progress loop. Until the new player is prepared, the updater sees
            // prepared as false and stops after logging.
            postProgressUpdate();
        } catch (Exception e) {
            AdSdk.log(e.getMessage());
        }
    }

    /**
     * Expects the container's tag to hold an ImageView; a tag of another type throws
     * ClassCastException into the caller's catch.
     */
    private void removeTagView() {
        ViewGroup view = (ViewGroup) adView.getContainerView();
        ImageView imageView = (ImageView) view.getTag();
        view.removeView(imageView);
    }

    /**
     * Restores the landscape layout for paused or finished playback, undoing what play and the
     * delayed hide made invisible.
     */
    private void restoreLayout() {
        showViews();
        if (VideoManager.sharedControls.getReplayButton() != null)
            VideoManager.sharedControls.getReplayButton().setVisibility(View.VISIBLE);
        if (VideoManager.sharedControls.getCaptionView() != null)
            VideoManager.sharedControls.getCaptionView().setVisibility(View.VISIBLE);
        if (VideoManager.sharedControls.getFullscreenButton() != null)
            VideoManager.sharedControls.getFullscreenButton().setVisibility(View.VISIBLE);

    }

    private void showViews() {
        if (VideoManager.sharedControls.getDescriptionView() != null)
            VideoManager.sharedControls.getDescriptionView().setVisibility(View.VISIBLE);
        if (VideoManager.sharedControls.getCtaButton() != null)
            VideoManager.sharedControls.getCtaButton().setVisibility(View.VISIBLE);
        if (VideoManager.sharedControls.getTitleView() != null)
            VideoManager.sharedControls.getTitleView().setVisibility(View.VISIBLE);
    }

    /**
     * Casts the view's context to Activity, so the ad view must be hosted in an Activity. Each
     * call queues one more copy of the updater 100 ms later.
     */
    private void postProgressUpdate() {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(progressUpdater, 100);
            }
        });
    }

    /**
     * Moves output to the dialog's shared TextureView and resumes from savedPosition. It then
     * wires the MediaController and tap handling to the dialog's views. It runs from the prepared
     * callback and when the dialog's texture becomes available.
     */
    private void startFullscreenPlayback() {
        try {
            logDebug("Setting surface to fullscreen TextureView");
            TextureView playerView = VideoManager.sharedControls.getVideoView();
            if (playerView != null) {
                SurfaceTexture surfaceTexture = playerView.getSurfaceTexture();
                if (surfaceTexture != null) {
                    // The new Surface is set on the player before the old one is released, so the
                    // player never renders to a released surface.
                    Surface oldSurface = fullscreenSurface;
                    fullscreenSurface = new Surface(surfaceTexture);
                    mediaPlayer.setSurface(fullscreenSurface);
                    if (oldSurface != null)
                        oldSurface.release();
                    resizeToVideo(playerView);
                }
            }
            logDebug("Seeking to position from fullscreen: " + savedPosition);
            mediaPlayer.seekTo(savedPosition);
            logDebug("Starting from fullscreen");
            // The player starts only when it is neither paused nor finished and the end-card
            // overlay exists and is hidden. Otherwise the play icon is shown, as long as the
            // overlay is hidden.
            if (!paused && !completed
                    && adView.getOverlayView() != null && !adView.getOverlayView().isShown()) {
                mediaPlayer.start();
            } else {
                if (playButton != null
                        && adView.getOverlayView() != null && !adView.getOverlayView().isShown()) {
                    playButton.setBackgroundResource(0);
                    playButton.setImageResource(ResourceIds.DrawableIds.play);
                }
            }

            switchingToFullscreen = false;

            // The MediaController acts on this player directly. Its start bypasses play and the
            // paused check, while its pause goes through pausePlayback and marks the video paused.
            // Buffer percentage and audio session id are reported as 0.
            mediaController.setMediaPlayer(new MediaController.MediaPlayerControl() {
                @Override
                public void start() {
                    logDebug("Starting from MediaController");
                    mediaPlayer.start();
                    postProgressUpdate();
                    paused = false;
                    tracker.parseProgressTracking(getDuration());
                    adEvents.extras.onVideoUpdated(VideoAdController.this);
                }

                @Override
                public void pause() {
                    try {
                        logDebug("Pausing from MediaController");
                        pausePlayback();
                        paused = true;
                        tracker.fireContentEvent("pause");
                    } catch (Exception e) {
                        AdSdk.log(e.getMessage());
                    }
                }

                @Override
                public int getDuration() {
                    int duration = 0;
                    try {
                        duration = mediaPlayer.getDuration();
                    } catch (Exception e) {
                        AdSdk.log(e.getMessage());
                    }
                    return duration;
                }

                @Override
                public int getCurrentPosition() {
                    int position = 0;
                    try {
                        position = mediaPlayer.getCurrentPosition();
                    } catch (Exception e) {
                        AdSdk.log(e.getMessage());
                    }
                    return position;
                }

                @Override
                public void seekTo(int i) {
                    try {
                        logDebug("Seeking from MediaController: " + i);
                        // savedPosition follows controller seeks, so a later surface switch
                        // resumes from the chosen point.
                        savedPosition = i;
                        mediaPlayer.seekTo(i);
                    } catch (Exception e) {
                        AdSdk.log(e.getMessage());
                    }
                }

                @Override
                public boolean isPlaying() {
                    boolean isPlaying = false;
                    try {
                        logDebug("Determining if playing from MediaController: " + mediaPlayer.isPlaying());
                        isPlaying = mediaPlayer.isPlaying();
                    } catch (Exception e) {
                        AdSdk.log(e.getMessage());
                    }
                    return isPlaying;
                }

                @Override
                public int getBufferPercentage() {
                    return 0;
                }

                @Override
                public boolean canPause() {
                    return true;
                }

                @Override
                public boolean canSeekBackward() {
                    return true;
                }

                @Override
                public boolean canSeekForward() {
                    return true;
                }

                @Override
                public int getAudioSessionId() {
                    return 0;
                }
            });

            mediaController.setAnchorView(VideoManager.sharedControls.getVideoView());

            mediaController.show();
            mediaController.getRootView().bringToFront();
            // The controller is moved into the dialog's video container when it sits under another
            // parent.
            if (!mediaController.getParent().equals(VideoManager.sharedControls.getVideoContainer())) {
                ((ViewGroup) mediaController.getParent()).removeView(mediaController);
                VideoManager.sharedControls.getVideoContainer().addView(mediaController);
            }
            // A tap on the full-screen video behaves like a tap on the shared play button,
            // toggling play and pause.
            VideoManager.sharedControls.getVideoView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (playButton != null) {
                        playButton.performClick();
                    }
                }
            });
        } catch (Exception e) {
            AdSdk.log(e.getMessage());
        }
    }

    /**
     * Opens a new full-screen dialog, points the shared controls at its views and wires their
     * handlers. Actual playback resumes later, in startFullscreenPlayback, once the dialog's
     * texture becomes available.
     */
    void enterFullscreen() {
        try {
            if (adData.adType.equals(AdContent.AdType.IN_FEED_AUTO_PLAY_VIDEO)
                    && !userUnmuted) {
                tracker.fireContentEvent("unmute");
            } else {
                userUnmuted = false;
            }
            // Focus is asked for before pausing so a video about to go full screen keeps audio; a
            // paused video does not ask.
            if (!paused) {
                requestAudioFocus();
            }
            // Saves the current position so full-screen playback resumes there, and leaves paused
            // unchanged.
            pausePlayback();
            // Dismisses any earlier dialog so that only one is open at a time.
            if (fullscreenDialog != null)
                fullscreenDialog.dismiss();

            fullscreenDialog = new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar);

            fullscreenDialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;

            int orientation = getContext().getResources().getConfiguration().orientation;
            // Landscape uses the layout id returned by getPlacementIndex and hides the status bar;
            // portrait uses getLayoutId with the status bar visible.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                fullscreenDialog.setContentView(VideoManager.sharedControls.getPlacementIndex());
                fullscreenDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                fullscreenDialog.setContentView(VideoManager.sharedControls.getLayoutId());
                fullscreenDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            fullscreenDialog.show();
            fullscreenDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent) {
                    handleKey(keyCode);
                    // Consuming every key also swallows the volume keys, which is why handleKey
                    // changes the stream volume itself.
                    return true; // pretend we've processed it
                }
            });

            fillDialogWindow(fullscreenDialog);
            // Must come before the sharedControls getters below, because binding to the decor view
            // makes them return this dialog's views.
            VideoManager.sharedControls.bindViews(fullscreenDialog.getWindow().getDecorView());
            // The view returned by getMuteButton closes full screen and returns playback to the
            // inline view.
            VideoManager.sharedControls.getMuteButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fullscreenDialog != null) {
                        fullscreenDialog.dismiss();
                        tracker.fireContentEvent("exitFullscreen");
                        restoreFromDialog();
                        fullscreen = false;
                    }
                }
            });

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                VideoManager.sharedControls.getFullscreenButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleFullscreen();
                    }
                });
            }
            if (VideoManager.sharedControls.getDescriptionView() != null)
                VideoManager.sharedControls.getDescriptionView().setText(adData.author);
            if (VideoManager.sharedControls.getTitleView() != null)
                VideoManager.sharedControls.getTitleView().setText(adData.title);
            if (VideoManager.sharedControls.getCaptionView() != null)
                VideoManager.sharedControls.getCaptionView().setText(adData.previewText);
            // The call-to-action returns to the inline view, pauses and opens the ad's ctaUrl with
            // ACTION_VIEW.
            if (VideoManager.sharedControls.getCtaButton() != null) {
                VideoManager.sharedControls.getCtaButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (fullscreenDialog != null) {
                            fullscreenDialog.dismiss();
                        }
                        restoreFromDialog();
                        paused = true;
                        pausePlayback();
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adData.ctaUrl)));
                    }
                });
            }
            // The replay button returns to the inline view, pauses and offers the ad's
            // permanentLink through a share chooser. An empty or missing link only pauses.
            if (VideoManager.sharedControls.getReplayButton() != null) {
                VideoManager.sharedControls.getReplayButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (fullscreenDialog != null) {
                            fullscreenDialog.dismiss();
                        }
                        restoreFromDialog();
                        paused = true;
                        pausePlayback();
                        String permanentLink = adData.rawJson.optString("permanentLink");
                        if (!TextUtils.isEmpty(permanentLink)) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, permanentLink);
                            sendIntent.setType("text/plain");
                            getContext().startActivity(Intent.createChooser(sendIntent, "Share to..."));
                        }
                    }
                });
            }

            shouldPlay = true;

            if (VideoManager.sharedControls.getVideoView() != null) {
                VideoManager.sharedControls.getVideoView().setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                        startFullscreenPlayback();
                    }

                    @Override
                    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                        try {
                            // Destroying the full-screen texture, for example when the dialog goes
                            // away, returns playback to the inline view unless userUnmuted is set.
                            if (fullscreenDialog != null && userUnmuted == false) {
                                fullscreenDialog.dismiss();
                                restoreFromDialog();
                            }
                            AdSdk.log("Releasing from main SurfaceTexture destroyed");
                            return true;
                        } catch (Exception e) {
                            AdSdk.log(e.getMessage());
                        }
                        return false;
                    }

                    @Override
                    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
                    }

                    @Override
                    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
                        AdSdk.log("SurfaceTexture updated");
                    }
                });
            }
            setupControls();

            // The "fullscreen" event is fired only on a fresh entry, not when the dialog is
            // reopened while already full screen or switching.
            if (!fullscreen && !switchingToFullscreen)
                tracker.fireContentEvent("fullscreen");

            fullscreen = true;
            soundOn = true;
            tracker.parseProgressTracking(getDuration());
            adEvents.extras.onVideoUpdated(this);
            scheduleHideControls();
            ViewUtils.setLoadingState((ViewGroup) adView.getContainerView(), false);
        } catch (Exception e) {
            AdSdk.log(e.getMessage());
        }
    }

    /**
     * Back closes full screen and resumes inline. Volume keys change the music stream and, for ads
     * whose tracked events include "click", report mute or unmute and set the player's volume to
     * match.
     */
    public void handleKey(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The field keeps referring to the dismissed dialog, so a later Back dismisses and
            // restores again.
            if (fullscreenDialog != null) {
                fullscreenDialog.dismiss();
                tracker.fireContentEvent("exitFullscreen");
                restoreFromDialog();
                fullscreen = false;
            }
        } else if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            AdSdk.log("volume up from video state ");
            // Checked before raising, so muted means the stream was at 0 before this press;
            // raising from 0 fires "unmute" once.
            if (tracker != null &&
                    isMuted() && adData.trackedEvents.contains("click")) {
                tracker.fireContentEvent("unmute");
                mediaPlayer.setVolume(1.0f, 1.0f);
                adData.inventoryTrackingUrls.remove("mute");
            }
            audioManager.adjustVolume(AudioManager.ADJUST_RAISE,
                    AudioManager.FLAG_SHOW_UI);
        } else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            AdSdk.log("volume down from video state ");
            audioManager.adjustVolume(AudioManager.ADJUST_LOWER,
                    AudioManager.FLAG_SHOW_UI);
            // Checked after lowering, so a press from 1 to 0 reports "mute" and silences the
            // player. A press at 0 reports it again.
            if (tracker != null &&
                    isMuted() && adData.trackedEvents.contains("click")) {
                tracker.fireContentEvent("mute");
                mediaPlayer.setVolume(0.0f, 0.0f);
                // The mute button is shown only for an unfinished video whose container still
                // holds its tag image.
                if (isMuted() && !completed) {
                    ViewGroup view = (ViewGroup) adView.getContainerView();
                    ImageView imageView = (ImageView) view.getTag();
                    if (imageView != null)
                        VideoAdInjector.showMuteButton(view, imageView, this, adView.getVideoView().getId());
                }
                adData.inventoryTrackingUrls.remove("unmute");
            }

        }
    }

    /**
     * Reads the system music stream volume, not the player's own volume, so a player silenced by
     * setVolume still counts as unmuted.
     */
    public boolean isMuted() {
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        return volume == 0 ? true : false;
    }

    /**
     * Wires the shared seek bar and play button of the current dialog and restarts the progress
     * loop. It runs after bindViews, so the getters return the dialog's views.
     */
    private void setupControls() {
        SeekBar seekBar = VideoManager.sharedControls.getProgressBar();
        if (seekBar != null) {
            // Devices below API 23 get a separate thumb drawable.
            if (Build.VERSION.SDK_INT < 23)
                seekBar.setThumb(ContextCompat.getDrawable(getContext(), ResourceIds.DrawableIds.lower_api_thumb_image));
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                TextView currentView;

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Stops the updater while dragging, so it does not move the thumb under the
                    // finger.
                    if (handler != null)
                        handler.removeCallbacks(progressUpdater);
                    seeking = true;
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (mediaPlayer == null) return;
                    if (mediaPlayer != null && fromUser) {
                        // Only user drags seek. The bar holds a percent that is converted to
                        // milliseconds against the duration, and setProgress calls from the
                        // updater pass fromUser as false.
                        mediaPlayer.seekTo(ViewUtils.percentToMillis(progress, mediaPlayer.getDuration()));
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    try {
                        // seeking is cleared just before the check, so the block always runs.
                        seeking = false;
                        int timeMs = 0;
                        if (!seeking) {
                            if (handler != null)
                                handler.removeCallbacks(progressUpdater);
                            if (mediaPlayer != null) {
                                int duration = mediaPlayer.getDuration();
                                timeMs = ViewUtils.percentToMillis(seekBar.getProgress(), duration);
                                mediaPlayer.seekTo(timeMs);
                            }
                            currentView = VideoManager.sharedControls.getCurrentTimeView();
                            if (currentView != null) {
                                currentView.setText(ViewUtils.formatTime(timeMs));
                                // savedPosition is updated only when the current-time label
                                // exists.
                                savedPosition = timeMs;
                            }
                            postProgressUpdate();
                        }
                    } catch (Exception e) {
                        AdSdk.log(e.getMessage());
                    }
                }
            });
        }
        playButton = VideoManager.sharedControls.getPlayButton();
        if (playButton != null) {
            playButton.setBackgroundResource(0);
            playButton.setImageResource(ResourceIds.DrawableIds.pause);
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles on the player's real state. Resuming fires "resume" unless the
                    // end-card overlay is showing or missing, clears paused and goes through play.
                    if (isPlayerPlaying()) {
                        paused = true;
                        pausePlayback();
                        tracker.fireContentEvent("pause");
                    } else {
                        if (adView.getOverlayView() != null && !adView.getOverlayView().isShown()) {
                            tracker.fireContentEvent("resume");
                        }
                        paused = false;
                        play();
                        tracker.parseProgressTracking(getDuration());
                        adEvents.extras.onVideoUpdated(VideoAdController.this);
                    }
                }
            });
        }
        postProgressUpdate();
    }

    /**
     * Called after the dialog is dismissed. It moves output back to the inline texture, then
     * either leaves a paused frame, shows the end card or resumes playback inline.
     */
    private void restoreFromDialog() {
        try {
            fullscreen = false;
            logDebug("Setting surface to main TextureView on dialog cancel");
            if (adView != null
                    && adView.getVideoView() != null) {
                SurfaceTexture surfaceTexture = adView.getVideoView().getSurfaceTexture();
                if (surfaceTexture != null) {
                    Surface oldSurface = inlineSurface;
                    // As in startFullscreenPlayback, the player takes the new Surface before the
                    // previous inline one is released.
                    inlineSurface = new Surface(surfaceTexture);
                    mediaPlayer.setSurface(inlineSurface);
                    if (oldSurface != null)
                        oldSurface.release();
                    resizeToVideo(adView.getVideoView());
                    if (adView.getOverlayView() != null)
                        adView.getOverlayView().setVisibility(View.GONE);
                    // A paused video is started and paused again at savedPosition, leaving it
                    // stopped there with the replay button up and one progress refresh queued.
                    if (paused) {
                        if (adView.getReplayButton() != null)
                            adView.getReplayButton().setVisibility(View.VISIBLE);
                        mediaPlayer.seekTo(savedPosition);
                        mediaPlayer.start();
                        postProgressUpdate();
                        mediaPlayer.pause();
                    } else {
                        if (adView.getReplayButton() != null)
                            adView.getReplayButton().setVisibility(View.GONE);
                        // Uses the same end-card rule as the prepared callback. The return skips
                        // the tail, so completed stays true and queued updates remain.
                        if (adData != null && completed
                                && (adData.autoPlaySettings == null || adData.autoPlaySettings.onVideoEnd == 1)) {
                            if (adView.getOverlayView() != null) {
                                adView.getOverlayView().setVisibility(View.VISIBLE);
                            }

                            if (adView.getPlayButton() != null) {
                                adView.getPlayButton().setVisibility(View.VISIBLE);
                            }
                            return;
                        } else {
                            logDebug("Starting from dialog cancel");
                            play();
                        }

                    }
                } else {
                    // Reached when the inline texture is gone, which leaves the player without an
                    // inline surface.
                    AdSdk.log("dialogCanceled: ERROR please handle NativoSDK.onConfigurationChanged ");
                }
            }
            if (handler != null)
                handler.removeCallbacks(progressUpdater);
            // Clears completed so the next full-screen entry or play starts from a normal state.
            completed = false;
        } catch (Exception e) {
            AdSdk.log(e.getMessage());
        }
    }

    /**
     * Returns false when there is no player or isPlaying throws, for example on a released player.
     */
    boolean isPlayerPlaying() {
        boolean isPlaying = false;
        try {
            logDebug("Determining if null? " + (mediaPlayer != null) + " And playing? " + (mediaPlayer != null && mediaPlayer.isPlaying()));
            isPlaying = (mediaPlayer != null && mediaPlayer.isPlaying());
        } catch (Exception e) {
            AdSdk.log(e.getMessage());
        }
        return isPlaying;
    }

    boolean isVisibleEnough() {
        // Strictly greater: with a threshold of 50, a view that is exactly 50 percent visible does
        // not count, while 51 does.
        return ViewUtils.getVisiblePercent(adView.getVideoView()) > visibilityThreshold;
    }

    /**
     * Returns 0 when the player is null or the call throws.
     */
    int getDuration() {
        int duration = 0;
        try {
            logDebug("Getting duration: " + mediaPlayer.getDuration());
            duration = mediaPlayer.getDuration();
        } catch (Exception e) {
            AdSdk.log(e.getMessage());
        }
        return duration;
    }

    /**
     * Returns 0 when the player is null or the call throws.
     */
    int getPosition() {
        int position = 0;
        try {
            logDebug("Getting position: " + mediaPlayer.getCurrentPosition());
            position = mediaPlayer.getCurrentPosition();
        } catch (Exception e) {
            AdSdk.log(e.getMessage());
        }
        return position;
    }

    /**
     * Null until a view is bound or when it has no video view; callers that use the result then
     * throw into their own catch.
     */
    Context getContext() {
        if (adView == null)
            return null;
        return adView.getVideoView() != null ? adView.getVideoView().getContext() : null;
    }

    private String findVideoSource() {
        // Find a valid URL
        adData.index = 0;
        String retUrl = null;
        // Starts from index 0 and advances the ad's shared index past each tried entry, so after a
        // match it points one past the chosen source.
        while (adData.index < adData.videoSources.length()) {
            retUrl = adData.videoSources.optString(adData.index++);
            AdSdk.log("Attempting to load video source: " + retUrl);
            // Matching is a case-sensitive suffix test: "clip.mp4" passes, while "clip.MP4" and
            // "clip.mp4?x=1" do not.
            if (retUrl.endsWith("3gp") || retUrl.endsWith("mp4") || retUrl.endsWith("webm") || retUrl.endsWith("mkv")) {
                return retUrl;
            }
        }
        AdSdk.log("No valid video sources found in Acme in-feed video ad data. Please contact support@acme.example.");
        return null;
    }

    /**
     * Makes the view as wide as its parent and as tall as the video's aspect ratio gives, clamped
     * to the parent's height.
     */
    private void resizeToVideo(TextureView videoView) {
        try {
            logDebug("Determining width and height: " + mediaPlayer.getVideoWidth() + ", " + mediaPlayer.getVideoHeight());
            float videoWidth = mediaPlayer.getVideoWidth();
            float videoHeight = mediaPlayer.getVideoHeight();
            View parent = (View) videoView.getParent();
            float parentWidth = parent.getWidth();
            float parentHeight = parent.getHeight();
            ViewGroup.LayoutParams newParams = videoView.getLayoutParams();
            // Example: a 1280×720 video in a 1080×1920 parent gives a height of 0.5625 × 1080 =
            // 607.5, truncated to 607. In a 1080×500 parent it is clamped to 500 while the width
            // stays 1080. Float division never throws: with unknown sizes 0/0 gives NaN, which
            // casts to 0.
            float videoProportion = videoHeight / videoWidth;
            newParams.width = (int) parentWidth;
            newParams.height = (int) (videoProportion * parentWidth);

            if (newParams.height > parentHeight) {
                newParams.height = (int) parentHeight;
            }
            videoView.setLayoutParams(newParams);
        } catch (Exception e) {
            AdSdk.log(e.getMessage());
        }
    }

    /**
     * Copies the window's current attributes and widens both dimensions to MATCH_PARENT, so the
     * dialog covers the screen.
     */
    private static void fillDialogWindow(Dialog dialog) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        if (dialog.getWindow() != null) {
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(lp);
        }
    }

    private void logDebug(String message) {
        if (AdConfig.getInstance().isDebug()) {
            // Prefixes each message with at most the first 20 characters of the title, so entries
            // from several ads can be told apart.
            Log.d("MediaPlayer State", adData.title.substring(0, Math.min(20, adData.title.length())) + " // " + message);
        }
    }

    /**
     * Returns true only when permanent music-stream focus is granted; any other result leaves the
     * volume to the caller.
     */
    private boolean requestAudioFocus() {
        int result = audioManager.requestAudioFocus(focusListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request new focus
                AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Only logs whether the request was granted; nothing here depends on the result.
     */
    public void abandonAudioFocus() {
        int result = audioManager.abandonAudioFocus(focusListener);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            AdSdk.log("Audio focus abandoned");
        } else
            AdSdk.log("Audio focus failed to abandon");
    }

    // Refreshes the seek bar and time labels, rescheduling itself while the video runs
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                seekBar = VideoManager.sharedControls.getProgressBar();
                // && binds tighter than ||, so the loop stops only without a seek bar, before
                // preparation, or once a finished video has stopped. A paused but unfinished video
                // keeps rescheduling every 100 ms.
                if (seekBar == null || !prepared || !isPlayerPlaying() && completed) {
                    AdSdk.log("mUpdateTimeTask completed isPlaying: " + isPlayerPlaying());
                } else {
                    int duration = mediaPlayer.getDuration();
                    long timeMilliseconds = mediaPlayer.getCurrentPosition();
                    TextView timeDurationView = VideoManager.sharedControls.getDurationView();
                    if (timeDurationView != null)
                        timeDurationView.setText(ViewUtils.formatTime(duration));
                    TextView timeCurrentView = VideoManager.sharedControls.getCurrentTimeView();
                    if (timeCurrentView != null)
                        timeCurrentView.setText(ViewUtils.formatTime((int) timeMilliseconds));
                    // The bar shows a percentage of the duration; for example, 30 000 ms into a
                    // 120 000 ms video gives a progress of 25.
                    int progress = ViewUtils.percentComplete(timeMilliseconds, duration);
                    seekBar.setProgress(progress);
                    postProgressUpdate();
                }
            } catch (Exception e) {
                AdSdk.log(e.getMessage());
            }
        }
    };
}
