// Stand-in for the YouTube Android Player API (not served here): a player that shows and streams nothing but keeps its state (video, position, playing) and tells the listeners set, as a player would.
package com.google.android.youtube.player;

import android.os.SystemClock;

final class SilentPlayer implements YouTubePlayer {

    private PlaybackEventListener playbackListener;
    private PlayerStateChangeListener stateListener;
    private String videoId;
    private int positionMillis;
    private long playingSince;
    private boolean playing;
    private int loads;
    boolean released;

    @Override
    public void loadVideo(String videoId) {
        loadVideo(videoId, 0);
    }

    /** Loads the video and starts it at the given time; a pause from onLoaded keeps it paused. */
    @Override
    public void loadVideo(String videoId, int timeMillis) {
        // After release the call is silently ignored, where the library's player throws
        // IllegalStateException.
        if (released) {
            return;
        }
        int load = ++loads;
        this.videoId = videoId;
        positionMillis = Math.max(0, timeMillis);
        playingSince = SystemClock.uptimeMillis();
        playing = true;
        // These callbacks run at once inside this call, not later as in the library's player, so a
        // listener's own calls to the player happen mid-load.
        if (stateListener != null) {
            stateListener.onLoading();
        }
        if (stateListener != null) {
            stateListener.onLoaded(videoId);
        }
        if (playing && load == loads) {
            if (stateListener != null) {
                stateListener.onVideoStarted();
            }
            if (playbackListener != null) {
                playbackListener.onPlaying();
            }
        }
    }

    @Override
    public void play() {
        if (released || videoId == null || playing) {
            return;
        }
        playingSince = SystemClock.uptimeMillis();
        playing = true;
        if (playbackListener != null) {
            playbackListener.onPlaying();
        }
    }

    @Override
    public void pause() {
        if (released || !playing) {
            return;
        }
        positionMillis = getCurrentTimeMillis();
        playing = false;
        if (playbackListener != null) {
            playbackListener.onPaused();
        }
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public void seekToMillis(int milliSeconds) {
        if (released || videoId == null) {
            return;
        }
        positionMillis = Math.max(0, milliSeconds);
        playingSince = SystemClock.uptimeMillis();
        if (playbackListener != null) {
            playbackListener.onSeekTo(positionMillis);
        }
    }

    /** The position moves on with the clock while playing. */
    @Override
    public int getCurrentTimeMillis() {
        if (!playing) {
            return positionMillis;
        }
        return positionMillis + (int) (SystemClock.uptimeMillis() - playingSince);
    }

    @Override
    public void release() {
        if (playing) {
            positionMillis = getCurrentTimeMillis();
        }
        playing = false;
        released = true;
        playbackListener = null;
        stateListener = null;
    }

    @Override
    public void setPlaybackEventListener(PlaybackEventListener listener) {
        playbackListener = listener;
    }

    @Override
    public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
        stateListener = listener;
    }

    /**
     * Ignored, like the two setters below: this player has no controls or audio to manage, unlike
     * the library's.
     */
    @Override
    public void setPlayerStyle(PlayerStyle style) {
    }

    @Override
    public void setShowFullscreenButton(boolean show) {
    }

    @Override
    public void setManageAudioFocus(boolean manage) {
    }
}
