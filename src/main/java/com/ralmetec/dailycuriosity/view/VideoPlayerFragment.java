/*
 * Extends the YouTube player fragment with a player handed in through setPlayer and a list of
 * queued video ids. On pause it pauses the player; on destroy it releases the player, clears the
 * reference and empties the queue.
 */
package com.ralmetec.dailycuriosity.view;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class VideoPlayerFragment extends com.google.android.youtube.player.YouTubePlayerFragment {

    public static final String TAG = "d";

    private com.google.android.youtube.player.YouTubePlayer player;


    private final List<String> videoIds = new ArrayList<>();


    public static VideoPlayerFragment newInstance() {
        return new VideoPlayerFragment();
    }


    public com.google.android.youtube.player.YouTubePlayer getPlayer() {
        return player;
    }


    /**
     * Keeps ids unique and in first-queued order; a repeated id is dropped.
     */
    public void queueVideo(final String videoId) {
        if (!videoIds.contains(videoId)) {
            videoIds.add(videoId);
        }
    }


    public void setPlayer(com.google.android.youtube.player.YouTubePlayer player) {
        this.player = player;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        //instance state is intentionally not saved
    }


    @Override
    public void onPause() {
        if (player != null) {

            // An IllegalStateException from the player is only logged, so super.onPause still
            // runs.
            try {
                player.pause();
            } catch (IllegalStateException e) {
                Log.e(TAG, "onPause", e);
            }
        }

        super.onPause();
    }


    @Override
    public void onDestroy() {
        if (player != null) {

            try {
                player.release();
            } catch (IllegalStateException e) {
                Log.e(TAG, "onDestroy", e);
            }
            // Cleared after release, so getPlayer returns null and later lifecycle calls skip the
            // player.
            player = null;
        }
        if (videoIds != null) {
            videoIds.clear();
        }
        super.onDestroy();
    }
}
