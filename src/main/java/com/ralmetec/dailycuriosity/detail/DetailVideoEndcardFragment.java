/*
 * Overlays a video with an end screen that offers share and replay buttons, and forwards their
 * clicks to the host through OnVideoEndCardClickedListener. The position given to newInstance is
 * kept in the arguments and passed back on replay. A share click dims the three share buttons and
 * clears the ready flag so that further clicks are ignored. A Runnable posted on the fragment's
 * Handler restores them two seconds later.
 */
package com.ralmetec.dailycuriosity.detail;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralmetec.dailycuriosity.R;

/**
 * Fragment used to display an endcard on top of a video detail.
 */
public class DetailVideoEndcardFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "DetailVideoEndcardFragment";

    private RelativeLayout endcardLayout;
    private ImageView facebookButton;
    private ImageView twitterButton;
    private ImageView otherButton;

    private OnVideoEndCardClickedListener callback;

    private int position;
    /**
     * Gates onClick: it is false from a share click until showButtonsRunnable runs, and volatile
     * makes each write visible to any thread that reads it.
     */
    private volatile boolean ready;
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * constructs the fragment.
     */
    private final Handler handler = new Handler();

    private final Runnable showButtonsRunnable = new Runnable() {

        @Override
        public void run() {
            // Restore the social buttons and accept clicks again.
                facebookButton.setAlpha(1f);
                twitterButton.setAlpha(1f);
                otherButton.setAlpha(1f);
                ready = true;

        }
    };

    /**
     * Create a new instance of {@link DetailVideoEndcardFragment}.
     */
    public static DetailVideoEndcardFragment newInstance(final int position) {
        final DetailVideoEndcardFragment fragment = new DetailVideoEndcardFragment();

        final Bundle args = new Bundle();
        args.putInt("position", position);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        // Every new view starts out accepting clicks, even if an earlier share had left the flag
        // false.
        ready = true;

        final Bundle args = getArguments();
        if (args != null) {
            // Defaults to 0 when the key is absent.
            position = args.getInt("position", 0);
        }

        endcardLayout = (RelativeLayout) inflater.inflate(R.layout.detail_video_endcard_fragment, null);
        endcardLayout.bringToFront();

        // Handle button click.
        facebookButton = (ImageView) endcardLayout.findViewById(R.id.detail_video_endcard_facebook_btn);
        facebookButton.setOnClickListener(this);
        // The tag is the share index passed to onDetailVideoEndcardShare: 0 for the facebook
        // button, 1 for the twitter button and 2 for the other button.
        facebookButton.setTag(Integer.valueOf(0));
        twitterButton = (ImageView) endcardLayout.findViewById(R.id.detail_video_endcard_twitter_btn);
        twitterButton.setOnClickListener(this);
        twitterButton.setTag(Integer.valueOf(1));
        otherButton = (ImageView) endcardLayout.findViewById(R.id.detail_video_endcard_other_btn);
        otherButton.setOnClickListener(this);
        otherButton.setTag(Integer.valueOf(2));
        // The replay button gets no tag; its clicks are told apart by its id.
        endcardLayout.findViewById(R.id.detail_video_endcard_replay_btn).setOnClickListener(this);

        return endcardLayout;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        try {
            callback = (OnVideoEndCardClickedListener) activity;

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
            callback = (OnVideoEndCardClickedListener) context;

        } catch (final ClassCastException e) {
            throw new ClassCastException(context.toString()
                + " must implement OnPlayerStateChangedListener");
        }
    }

    @Override
    public void onClick(final View view) {

        // While the fragment is not ready, every click is dropped, including replay.
        if (ready) {

            switch (view.getId()) {

                // The facebook and other cases have no break and fall through to the twitter case,
                // so all three share buttons run the same code.
                case R.id.detail_video_endcard_facebook_btn:

                case R.id.detail_video_endcard_other_btn:

                case R.id.detail_video_endcard_twitter_btn:
                    // Share clicked.
                    if (callback != null) {
                        // Fade out the buttons while sharing.
                        facebookButton.setAlpha(0.5f);
                        twitterButton.setAlpha(0.5f);
                        otherButton.setAlpha(0.5f);
                        ready = false;

                        // Unboxes the tag set in onCreateView; for example, a click on the other
                        // button reports index 2.
                        callback.onDetailVideoEndcardShare((Integer)view.getTag());

                        // Restore the social buttons after 2 seconds.
                        handler.postDelayed(showButtonsRunnable, 2000);
                    }

                    break;

                case R.id.detail_video_endcard_replay_btn:
                    if (callback != null) {
                        // Reports the position read from the arguments, not a button index.
                        callback.onDetailVideoEndcardReplay(position);
                    }
                    break;
            }
        }
    }

    /**
     * Callback interface used to communicate with the detail activity.
     */
    public interface OnVideoEndCardClickedListener {

        void onDetailVideoEndcardReplay(final int position);

        /**
         * index is the tag of the clicked share button, from 0 to 2.
         */
        void onDetailVideoEndcardShare(final int index);
    }
}
