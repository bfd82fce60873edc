/*
 * Runs the end card shown after the last meme. It starts transparent and TRANSLATION_Y_OFFSET
 * pixels below its resting place. slideUp animates it into view and logs that, and a fast downward
 * fling calls slideDown to hide it again. Its link opens an in-app web view and logs the click
 * with the digest date.
 */
package com.ralmetec.dailycuriosity.digest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralmetec.dailycuriosity.EventLogger;
import com.ralmetec.dailycuriosity.InternalWebViewActivity;
import com.ralmetec.dailycuriosity.R;

import java.lang.ref.WeakReference;

public class EndcardFragment extends Fragment {

    /**
     * Pixels below the resting position while hidden; slideDown animates back to this offset.
     */
    private static final int TRANSLATION_Y_OFFSET = 100;

    private FrameLayout mRootView;
    private String mDigestDate;
    private WeakReference<Activity> mActivityRef;

    public static EndcardFragment newInstance(String digestDate) {
        EndcardFragment f = new EndcardFragment();
        final Bundle args = new Bundle();
        args.putString(DigestFragment.ARG_DATE, digestDate);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (mActivityRef != null) {
            mActivityRef.clear();
            mActivityRef = null;
        }
        // Replaced on each onCreate; onCreateView and slideUp read it.
        mActivityRef = new WeakReference<>(getActivity());

        if (getArguments() != null) {
            mDigestDate = getArguments().getString(DigestFragment.ARG_DATE);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Kept final so the link's click listener can start the web view from it.
        final Activity activity = mActivityRef.get();

        mRootView = (FrameLayout) inflater.inflate(R.layout.digest_endcard_fragment, container, false);
        // Transparent, offset and not focusable, so the card stays out of the way until slideUp.
        mRootView.setAlpha(0f);
        mRootView.setTranslationY(TRANSLATION_Y_OFFSET);
        mRootView.setFocusable(false);

        mRootView.setOnTouchListener(new EndCardTouchListener(activity.getApplicationContext()));

        mRootView.findViewById(R.id.digest_endcard_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes a fixed page in the "url" extra, then logs the click with this digest's
                // date.
                Intent moreIntent = new Intent(activity, InternalWebViewActivity.class);
                moreIntent.putExtra("url", "https://m.digest-app.example");
                startActivity(moreIntent);
                EventLogger.getInstance(activity.getApplicationContext()).onWebsiteClick(mDigestDate, "digest");
            }
        });

        return mRootView;
    }

    public void slideUp() {
        mRootView.bringToFront();
        mRootView.setClickable(true);
        mRootView.setFocusable(true);
        // Clearing the listener drops any listener still set on the view's shared animator.
        mRootView.animate().alpha(1f).translationY(0f).setListener(null);
        EventLogger.getInstance(mActivityRef.get().getApplicationContext()).onDigestEndcard(mDigestDate);
    }

    public void slideDown() {
        // Input is turned off before the fade so the hidden card stops taking taps.
        mRootView.setClickable(false);
        mRootView.setFocusable(false);
        mRootView.animate().alpha(0f).translationY(TRANSLATION_Y_OFFSET).setListener(null);
    }

    private class EndCardTouchListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

        /**
         * In pixels per second; positive y is a downward fling.
         */
        private static final float FLING_VELOCITY_THRESHOLD = 2000f;

        private final Context mContext;
        private final GestureDetector mGestureDetector;

        private EndCardTouchListener(Context context) {
            mContext = context;
            mGestureDetector = new GestureDetector(context, this);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return mGestureDetector.onTouchEvent(event);
        }

        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
            boolean handled = false;

            if (velocityY > FLING_VELOCITY_THRESHOLD) {
                slideDown();
                handled = true;
            }
            return handled;
        }
    }
}
