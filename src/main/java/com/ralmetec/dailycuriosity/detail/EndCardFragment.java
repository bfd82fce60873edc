/*
 * Overlay shown over a finished video with three share buttons and a replay button. newInstance
 * stores the item position in the arguments, which are read back when the view is built. A share
 * tap dims all three buttons, passes the button's tag (0, 1 or 2) to the host's EndCardListener
 * and ignores further taps until a runnable restores them 2000 ms later; replay passes the stored
 * position. The host must implement EndCardListener, or attach throws.
 */
package com.ralmetec.dailycuriosity.detail;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralmetec.dailycuriosity.R;

public class EndCardFragment extends Fragment implements View.OnClickListener {

	public static final String TAG = "r";

	private RelativeLayout container;
	private ImageView facebookButton;
	private ImageView twitterButton;
	private ImageView otherButton;

	private EndCardListener listener;

	private int position;

	/**
	 * Click gate: while false, every tap, replay included, is ignored.
	 */
	private volatile boolean ready;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reset on each view creation, so a rebuilt view accepts taps even if a restore was still
		// pending.
		ready = true;

		Bundle args = getArguments();
		if (args != null) {
			position = args.getInt("position", 0);
		}

		this.container = (RelativeLayout) inflater.inflate(R.layout.detail_video_endcard_fragment, null);
		this.container.bringToFront();

		// Click handling
		// Share Facebook
		facebookButton = (ImageView) this.container.findViewById(R.id.detail_video_endcard_facebook_btn);
		facebookButton.setOnClickListener(this);
		// Tags carry the option code passed to onShareClicked, matching the listener's 0/1/2
		// mapping.
		facebookButton.setTag(0);
		// Share Twitter
		twitterButton = (ImageView) this.container.findViewById(R.id.detail_video_endcard_twitter_btn);
		twitterButton.setOnClickListener(this);
		twitterButton.setTag(1);
		// Other share
		otherButton = (ImageView) this.container.findViewById(R.id.detail_video_endcard_other_btn);
		otherButton.setOnClickListener(this);
		otherButton.setTag(2);
		// Replay video
		View replay = this.container.findViewById(R.id.detail_video_endcard_replay_btn);
		replay.setOnClickListener(this);

		return this.container;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (EndCardListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnPlayerStateChangedListener");
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			listener = (EndCardListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement OnPlayerStateChangedListener");
		}
	}

	/**
	 * Handler bound to the looper of the thread that constructs the fragment; the restore runnable
	 * is posted to it.
	 */
	private final Handler handler = new Handler();
	private final Runnable restoreButtonsRunnable = new Runnable() {
		@Override
		public void run() {
			facebookButton.setAlpha(1f);
			twitterButton.setAlpha(1f);
			otherButton.setAlpha(1f);
			ready = true;
		}
	};

	@Override
	public void onClick(View v) {
		if (!ready) return;

		switch (v.getId()) {
			case R.id.detail_video_endcard_facebook_btn:
			case R.id.detail_video_endcard_twitter_btn:
			case R.id.detail_video_endcard_other_btn:
				// With no listener the tap does nothing and the buttons stay enabled.
				if (listener != null) {
					facebookButton.setAlpha(0.5f);
					twitterButton.setAlpha(0.5f);
					otherButton.setAlpha(0.5f);
					ready = false;
					listener.onShareClicked((Integer) v.getTag());
					// Example: a tap at time t blocks taps until t + 2000 ms, when alpha returns
					// to 1.
					handler.postDelayed(restoreButtonsRunnable, 2000L);
				}
				break;
			case R.id.detail_video_endcard_replay_btn:
				if (listener != null) {
					listener.onReplayClicked(position);
				}
				break;
		}
	}

	public static EndCardFragment newInstance(int position) {
		EndCardFragment f = new EndCardFragment();
		Bundle args = new Bundle();
		args.putInt("position", position);
		f.setArguments(args);
		return f;
	}

	public interface EndCardListener {
		/**
		 * @param option 0 - Facebook, 1 - Twitter, 2 - Other
		 */
		void onShareClicked(int option);

		/**
		 * Called when the replay button is tapped.
		 */
		void onReplayClicked(int position);
	}
}
