package com.ralmetec.dailycuriosity.view;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment used to wrap YouTube Android Player API in order to customize certain aspects of it.
 */
public class YouTubePlayerWrapperFragment extends YouTubePlayerFragment {
    public static final String TAG = YouTubePlayerWrapperFragment.class.getSimpleName();
    private final List<String> cueList;
    private YouTubePlayer player;

    /**
     * Required empty constructor
     */
    public YouTubePlayerWrapperFragment() {
        cueList = new ArrayList<>();
    }

    /**
     * Creates a new instance of this player wrapper fragment
     */
    public static YouTubePlayerWrapperFragment newInstance() {
        return new YouTubePlayerWrapperFragment();
    }

    /* Convenience methods */

    public List<String> getCueList() {
        return cueList;
    }

    public YouTubePlayer getPlayer() {
        return player;
    }

    /**
     * Duplicate ids are ignored, so the list keeps each video once, in the order of its first
     * addition.
     */
    public void addToCueList(@NonNull String videoId) {
        if (!cueList.contains(videoId)) {
            cueList.add(videoId);
        }
    }

    public void setPlayer(@NonNull YouTubePlayer player) {
        this.player = player;
    }


    /* Lifecycle methods */

    @Override
    public void onPause() {
        // A pause that throws IllegalStateException is only logged, so super.onPause() always
        // runs.
        if (player != null) {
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
        // The reference is released once and then dropped, so a later onPause sees null and skips
        // the pause.
        if (player != null) {
            try {
                player.release();
            } catch (IllegalStateException e) {
                Log.e(TAG, "onDestroy", e);
            }
            player = null;
        }

        // The list is cleared in place, so any caller still holding getCueList() sees it empty.
        if (cueList != null) {
            cueList.clear();
        }

        super.onDestroy();
    }

    /**
     * super is not called, so nothing from this fragment is written to outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The player state is intentionally not saved
    }
}
