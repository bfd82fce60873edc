/*
 * Keeps one VideoAdController per ad campaign for a scrolling container. On each scroll it decides
 * which ads play or pause by how much of their video is visible. startTracking either creates a
 * controller plus a short-lived MediaPlayer that only reads the video's duration, or rebinds an
 * existing controller to a new view. A single main-thread poll every 500 ms, started by
 * startProgressTracking, turns playback position into duration, offset and timer events for one ad
 * at a time. Volume keys on the container go to each visible prepared ad, or to the device volume
 * when none are tracked.
 */
package net.sydalor.sdk;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.MediaController;
import android.widget.SeekBar;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Tracks the video ads of a container and drives their playback and progress events.
 */
class VideoManager
{
    /**
     * Runs on the main thread, as the scroll and key handlers and the player callbacks do, so
     * progress polling and they never touch the ads' flags and event maps at the same time.
     */
    private Handler progressHandler;
    /**
     * Only the runnable stored here reposts itself, so replacing it stops the older poll after its
     * current run.
     */
    private volatile Runnable progressRunnable;
    private boolean suspended = false;
    /**
     * Set by the poll while a tracked ad is playing and cleared only by stopProgressTracking; the
     * scroll handler's last branch restarts polling only while it is false.
     */
    private boolean progressActive = false;
    /**
     * Holds at most one controller per adCampaignId, since startTracking adds only after
     * findTracker misses.
     */
    private Set<VideoAdController> trackedAds = new HashSet<>();
    private MediaController mediaController;
    ViewGroup container;
    /**
     * Shared by all managers and created by the first one constructed; startTracking reads its
     * seek bar for buffering progress.
     */
    static VideoAdLayout sharedControls;

    VideoManager(ViewGroup container)
    {
        progressHandler = new Handler(Looper.getMainLooper());

        if (sharedControls == null)
        {
            sharedControls = new FullScreenControls();
        }
        if (container != null)
        {
            this.container = container;
            container.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener()
            {
                @Override
                public void onScrollChanged()
                {
                    // Each scroll re-checks every tracked ad, skipping unprepared or fully hidden
                    // ones and comparing the rest with their visibilityThreshold. For example,
                    // with a threshold of 50, a playing ad at 30% is paused unless soundOn is set,
                    // and an ad at 70% that is neither playing nor paused is started.
                    for (VideoAdController mediaPlayerTracker : trackedAds)
                    {
                        if (!mediaPlayerTracker.prepared)
                        {
                            AdSdk.log(mediaPlayerTracker.adData.title + " not prepared");
                            continue;
                        }
                        int visiblePercentage = ViewUtils.getVisiblePercent(mediaPlayerTracker.adView.getVideoView());
                        if (visiblePercentage == 0)
                        {
                            AdSdk.log(mediaPlayerTracker.adData.title + " is not visible");
                            continue;
                        }
                        AdSdk.log(mediaPlayerTracker.adData.title + " is " + visiblePercentage + "% visible");
                        mediaPlayerTracker.ensurePlayer();
                        if (visiblePercentage < mediaPlayerTracker.visibilityThreshold && mediaPlayerTracker.isPlaying2())
                        {
                            // An ad with soundOn keeps playing when scrolled partly out; only one
                            // without it is paused and has shouldPlay cleared.
                            if (!mediaPlayerTracker.soundOn)
                            {
                                mediaPlayerTracker.shouldPlay = false;
                                mediaPlayerTracker.pause2();
                            }
                            continue;
                        }
                        if (visiblePercentage >= mediaPlayerTracker.visibilityThreshold && !mediaPlayerTracker.isPlaying2()
                                && !mediaPlayerTracker.paused)
                        {

                            // A finished ad is not restarted when autoplay settings are absent or
                            // onVideoEnd is 1; it shows its overlay and play button instead.
                            if (mediaPlayerTracker.adData != null && (mediaPlayerTracker.completed
                                    && (mediaPlayerTracker.adData.autoPlaySettings == null ||
                                    mediaPlayerTracker.adData.autoPlaySettings.onVideoEnd == 1)))
                            {
                                mediaPlayerTracker.adView.getReplayButton().setVisibility(View.GONE);

                                mediaPlayerTracker.adView.getOverlayView().setVisibility(View.VISIBLE);
                                if (mediaPlayerTracker.adView.getVideoView() != null)
                                {
                                    mediaPlayerTracker.adView.getVideoView().setVisibility(View.VISIBLE);
                                }
                                if (mediaPlayerTracker.adView.getPlayButton() != null)
                                    mediaPlayerTracker.adView.getPlayButton().setVisibility(View.VISIBLE);
                                // continue moves on to the next ad in the set.
                                continue;
                            }
                            else
                            {
                                // Playback resumes only if the ad is not switching to fullscreen
                                // and has an overlay view that is not on screen; the duration and
                                // polling are set either way.
                                if (!mediaPlayerTracker.switchingToFullscreen && mediaPlayerTracker.adView.getOverlayView() != null && !mediaPlayerTracker.adView.getOverlayView().isShown())
                                {
                                    mediaPlayerTracker.shouldPlay = true;
                                    mediaPlayerTracker.paused = false;
                                    mediaPlayerTracker.play();
                                }
                                mediaPlayerTracker.tracker.setDuration(mediaPlayerTracker.getDuration2());
                                startProgressTracking(mediaPlayerTracker);
                            }

                        }
                        else if (visiblePercentage >= mediaPlayerTracker.visibilityThreshold && mediaPlayerTracker.isPlaying2() && !mediaPlayerTracker.paused && mediaPlayerTracker.shouldPlay && !progressActive)
                        {
                            // An ad that is visible, playing, not paused and wanted, but with no
                            // poll active (for example after stopProgressTracking), gets polling
                            // restarted without its playback being touched.
                            mediaPlayerTracker.paused = false;
                            mediaPlayerTracker.tracker.setDuration(mediaPlayerTracker.getDuration2());
                            startProgressTracking(mediaPlayerTracker);
                        }
                    }
                }
            });


            container.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // With no ads tracked, volume keys change the device volume here. Every path
                    // consumes only volume keys; other keys pass on to the app.
                    if (trackedAds == null || trackedAds.isEmpty())
                    {
                        adjustVolume(keyCode);
                        return isVolumeKey(keyCode);
                    }

                    for (VideoAdController tracker : trackedAds)
                    {
                        if (!tracker.prepared)
                        {
                            AdSdk.log(tracker.adData.title + " not prepared");
                            continue;
                        }

                        int visiblePercentage = ViewUtils.getVisiblePercent(tracker.adView.getVideoView());

                        if (visiblePercentage == 0)
                        {
                            AdSdk.log(tracker.adData.title + " is not visible");
                            continue;
                        }

                        // Each prepared ad with any visible part handles the key, so two visible
                        // ads both react to one press.
                        tracker.handleKey(keyCode);
                    }
                    return isVolumeKey(keyCode);
                }
            });
        }
        else
        {
            AdSdk.log("ERROR: no container passed to video manager");
        }

        // Its show and hide leave it GONE, so the controller never appears on screen; exceptions
        // from the framework calls are logged instead of thrown.
        this.mediaController = new MediaController(container.getContext(), false)
        {
            @Override
            public void show()
            {
                try
                {
                    super.show();
                    setVisibility(View.GONE);
                }
                catch (Exception e)
                {
                    AdSdk.log("MediaController: " + e.getMessage());
                }
            }

            @Override
            public void hide()
            {
                try
                {
                    super.hide();
                    setVisibility(View.GONE);
                }
                catch (Exception e)
                {
                    AdSdk.log("MediaController: " + e.getMessage());
                }
            }
        };
    }

    private void adjustVolume(int keyCode)
    {
        // Only the two volume keys change anything; FLAG_SHOW_UI shows the system volume panel.
        AudioManager audioManager = (AudioManager) container.getContext().getSystemService(Context.AUDIO_SERVICE);
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        {
            AdSdk.log("volume up from Video Manager ");
            audioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            AdSdk.log("volume down from Video Manager ");
            audioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        }
    }

    private static boolean isVolumeKey(int keyCode)
    {
        return keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;
    }


    /**
     * Cancels any earlier poll and schedules a new one for this ad 500 ms later. Only one ad is
     * polled at a time, so starting another ad's tracking ends this one's.
     */
    public void startProgressTracking(final VideoAdController mediaPlayerTracker)
    {
        progressHandler.removeCallbacks(progressRunnable);
        progressRunnable = new Runnable()
        {
            // These are per-runnable fields, so each new poll starts again from position 0.
            int previousPosition = 0;
            int currentPosition = 0;

            @Override
            public void run()
            {
                // Polling stops without reposting once the ad is paused or not playing; a later
                // scroll or prepare starts it again.
                if (!mediaPlayerTracker.paused && mediaPlayerTracker.isPlaying2())
                {

                    progressActive = true;
                    currentPosition = mediaPlayerTracker.getPosition();
                    mediaPlayerTracker.savedPosition = currentPosition;
                    // Between polls the margin is the elapsed position; for example, 1500 - 1000
                    // adds 500 ms to both offsets.
                    int margin = currentPosition - previousPosition;

                    if (previousPosition == 0)
                    {
                        // With previousPosition 0 both branches give 0: at 400 it is 400 - 400,
                        // and at 8000 it is 8000 - 8000. So the first poll of each runnable adds
                        // nothing to the offsets.
                        margin = currentPosition - (currentPosition - previousPosition > 600 ? currentPosition : currentPosition - previousPosition);
                    }
                    mediaPlayerTracker.playOffset += margin;
                    mediaPlayerTracker.pendingOffset += margin;
                    AdSdk.log("MediaPlayer progress: " + (int) (currentPosition / 1000f) + " seconds, " + (int) ((float) currentPosition / mediaPlayerTracker.getDuration2() * 100f) + "%");

                    Iterator<Integer> durationIterator = mediaPlayerTracker.tracker.durationEvents.keySet().iterator();
                    while (durationIterator.hasNext())
                    {
                        int trackerDuration = durationIterator.next();
                        // A duration event fires when its mark lies strictly between the last two
                        // samples, such as a 1000 ms mark between samples 800 and 1300.
                        if (trackerDuration > previousPosition && trackerDuration < currentPosition)
                        {
                            // On a first poll that starts 600 ms or more in, marks already passed
                            // are skipped and left in the map; later polls have a higher
                            // previousPosition, so they do not fire them either.
                            if (previousPosition == 0 && currentPosition - previousPosition >= 600)
                                continue;
                            mediaPlayerTracker.tracker.track(mediaPlayerTracker.tracker.durationEvents.get(trackerDuration));
                            // Removing through the iterator drops the fired event so it fires only
                            // once, without breaking the iteration.
                            durationIterator.remove();
                        }
                    }


                    Iterator<Integer> offsetIterator = mediaPlayerTracker.tracker.offsetEvents.keySet().iterator();
                    while (offsetIterator.hasNext())
                    {
                        int offset = offsetIterator.next();
                        // Offset events fire once the accumulated playOffset passes their key;
                        // timer events below use pendingOffset, which grows by the same margin
                        // here.
                        if (mediaPlayerTracker.playOffset > offset)
                        {
                            mediaPlayerTracker.tracker.track(mediaPlayerTracker.tracker.offsetEvents.get(offset));
                            offsetIterator.remove();
                        }
                    }

                    Iterator<Integer> eventTimerIterator = mediaPlayerTracker.tracker.timerEvents.keySet().iterator();
                    while (eventTimerIterator.hasNext())
                    {
                        int offset = eventTimerIterator.next();
                        if (mediaPlayerTracker.pendingOffset > offset)
                        {
                            mediaPlayerTracker.tracker.track(mediaPlayerTracker.tracker.timerEvents.get(offset));
                            eventTimerIterator.remove();
                        }
                    }

                    previousPosition = currentPosition;
                    // A replaced runnable fails this check and stops instead of running alongside
                    // the new one.
                    if (this == progressRunnable)
                        progressHandler.postDelayed(this, 500);
                }
            }
        };
        progressHandler.postDelayed(progressRunnable, 500);
    }

    VideoAdController findTracker(AdContent adContent)
    {
        // Returns the first controller whose adCampaignId matches with ==, or null when none does.
        for (VideoAdController tracker : trackedAds)
        {
            if (tracker.adData.adCampaignId == adContent.adCampaignId)
                return tracker;
        }
        return null;
    }

    public void stopProgressTracking()
    {
        if (progressHandler != null)
        {
            progressHandler.removeCallbacks(progressRunnable);
            progressActive = false;
        }
    }

    /**
     * startMediaPlayer asks for playback if the view allows it, soundOn is passed only to a newly
     * created controller, and click records a click event only when a controller is created.
     */
    void startTracking(final AdContent adContent, final VideoAdView adView, boolean startMediaPlayer, boolean soundOn, boolean click)
    {

        VideoAdController tracker = findTracker(adContent);
        if (tracker == null)
        {
            tracker = new VideoAdController(adContent, adView, mediaController, soundOn);
            if (click)
            {
                tracker.tracker.track("click");
            }
            final VideoAdController current = tracker;

            // This MediaPlayer only reads the duration of the cached file; it is released in
            // onPrepared and never shown.
            MediaPlayer player = null;
            try
            {
                player = new MediaPlayer();
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.reset();
                player.setDataSource(AdSdk.getVideoCache().cacheFile(current.videoUrl));
            }
            catch (Exception ex)
            {
                AdSdk.log(ex.getMessage());
                if (player != null)
                    player.release();
                // On failure the ad is not added to trackedAds, and the play or pause step below
                // is skipped.
                return;
            }
            player.prepareAsync();

            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer mp)
                {
                    // The duration is read before release, since a released player can no longer
                    // be queried.
                    int duration = mp.getDuration();
                    mp.release();
                    current.tracker.setDuration(duration);
                    startProgressTracking(current);
                }
            });

            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    AdSdk.log("Failed to prepare MediaPlayer for progress tracking.");
                    mp.release();
                    stopProgressTracking();
                }
            });

            player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener()
            {
                @Override
                public void onBufferingUpdate(MediaPlayer mediaPlayer, int i)
                {
                    SeekBar progressBar = sharedControls.getProgressBar();
                    // i is the buffered percentage; it is applied only when it is less than the
                    // bar's maximum.
                    if (progressBar != null && progressBar.getMax() > i)
                    {
                        progressBar.setSecondaryProgress(i);
                    }
                }
            });

            player.setOnInfoListener(new MediaPlayer.OnInfoListener()
            {
                @Override
                public boolean onInfo(MediaPlayer mediaPlayer, int i, int i1)
                {
                    // Buffering start and end toggle the container's loading state; returning
                    // false leaves the info unhandled.
                    switch (i)
                    {
                        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                            ViewUtils.setLoadingState((ViewGroup) adView.getContainerView(), true);
                            break;
                        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                            ViewUtils.setLoadingState((ViewGroup) adView.getContainerView(), false);
                            break;
                    }
                    return false;
                }
            });

            // Added only after the player is set up, so a failed setup leaves no controller
            // behind.
            trackedAds.add(current);
        }
        else
        {
            for (VideoAdController track : trackedAds)
            {
                // Any other controller bound to this view is unbound and marked unprepared, so one
                // view drives only one ad.
                if (!track.equals(tracker) && track.adView != null && track.adView.equals(adView))
                {
                    track.adView = null;
                    track.prepared = false;
                }
            }

            tracker.bindView(adView);
        }

        // Playback starts, and fullscreen is entered, only when the texture is ready, the
        // controller is prepared, the video is visible enough and the caller asked for it.
        // Otherwise the ad stays paused with shouldPlay cleared.
        if (tracker.adView.getVideoView().isAvailable() && tracker.prepared && tracker.isVisibleEnough() && startMediaPlayer)
        {

            tracker.shouldPlay = true;
            tracker.paused = false;
            tracker.play();
            tracker.enterFullscreen();

        }
        else
        {
            tracker.shouldPlay = false;
            tracker.pause2();

        }
        AdSdk.log("Starting tracking for : (" + adView.hashCode() + ") " + adContent.title);
        AdSdk.log(trackedAds.size() + " views are being tracked.");
    }

    void onHeadlineClick(AdContent adContent, VideoAdView videoAdView)
    {
        VideoAdController tracker = findTracker(adContent);
        // Only an ad already tracked counts; the startTracking call then finds its controller, so
        // no second click event is recorded.
        if (tracker == null) return;
        tracker.tracker.track("adHeadlineClick");
        startTracking(adContent, videoAdView, true, true, true);
    }

}
