/*
 * Plays a video with the platform VideoView placed inside the player wrapper of BaseVideoFragment,
 * mapping the base class's start, pause, seek and end-card callbacks onto it. onCreateView must
 * run first, since those callbacks use videoView without a null check. While mediaReady is false,
 * onStart sets the URI from videoId and starts playback after a one-second delay, attaching a
 * MediaController once the video is prepared. The lifecycle methods pause, resume and suspend the
 * player.
 */
package com.ralmetec.dailycuriosity.detail;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.VideoApi;

public class GenericVideoFragment extends BaseVideoFragment {

	private VideoView videoView;
  private boolean videoStarted;

	/**
	 * Milliseconds onStart waits before starting playback.
	 */
	public static final int START_DELAY = 1000;

  public static final String TAG = "GenericVideoFragment";

	public static GenericVideoFragment newInstance(String contentTitle, String contentSubtitle, VideoApi video, int position) {
		GenericVideoFragment fragment = new GenericVideoFragment();
		Bundle args = new Bundle();
		// Only the id is put in the arguments. onStart parses videoId, the video's mediaId, as the video URI.
		args.putString("video", video.mediaId);
		fragment.setArguments(args);
		// Title, subtitle, index and video are kept only in fields, not in the arguments bundle.
		fragment.title = contentTitle;
		fragment.subtitle = contentSubtitle;
		fragment.index = position;
		fragment.video = video;

		return fragment;
	}

	/**
	 * Same effect as onPlaybackStarted; needs onCreateView to have run.
	 */
	public void play() {
		videoView.start();
	}

	@Override
	public void onPlaybackStarted() {
		videoView.start();
	}
	
	@Override
	public void onPlaybackPaused() {
		videoView.pause();
	}
	
	@Override
	public void onPlaybackProgress(float time) {
		// Seconds are converted to milliseconds, rounded to the nearest one. For example, 12.3 gives
		// 12300 ms.
		videoView.seekTo((int)(time * 1000 + .5f));
	}
	
	@Override
	public void onEndCardShown() {
		videoView.pause();
	}

	@Override
	protected void onPosterShown() {
		
	}

	public boolean isPlaying() {
		return videoView.isPlaying();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The player goes into the wrapper of the common video module, over its poster.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		videoView = (VideoView) inflater.inflate(R.layout.detail_native_video_fragment, playerWrapper, true).findViewById(R.id.detail_video_player_view);

    videoStarted = false;
        
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Only while mediaReady is false are the source set and the delayed start posted.
		if (!mediaReady) {
      Uri uri = Uri.parse(videoId);
      this.videoView.setVideoURI(uri);
      // The controller is created only after preparation and anchored to the VideoView so it shows
      // over the video.
      this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override public void onPrepared(MediaPlayer mp) {
          final MediaController controller = new MediaController(getActivity());
          controller.setMediaPlayer(videoView);
          videoView.setMediaController(controller);
          controller.setAnchorView(videoView);
        }
      });

      // The start runs on the base class's handler START_DELAY ms later, after the view takes
      // focus.
      handler.postDelayed(new Runnable() {
        @Override public void run() {
          videoView.requestFocus();
          videoView.start();
        }
      }, START_DELAY);
		}
	}

  @Override
  protected void onPosterClicked() {

  }

  @Override
  public void onResume() {
    super.onResume();
    if (videoView != null) {
      videoView.resume();
    }
  }

  @Override public void onPause() {
    if (videoView != null) {
      videoView.pause();
    }
    super.onPause();
  }

	@Override
	public void onDestroy() {
		if (videoView != null) {
			// suspend releases the player's media resources when the fragment is destroyed.
			videoView.suspend();
		}
		super.onDestroy();
	}

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    Activity activity = getActivity();
  }
}
