/*
 * Shows a live countdown to the next digest as six flip-animated digits for hours, minutes and
 * seconds. It also has a subtitle link that opens a website in the in-app web view and logs the
 * click with the next digest date. onStart builds a DigestCountDownTimer aimed at
 * DateUtils.getTomorrow, onResume starts it and onPause cancels it, so ticks are handled only
 * while the fragment is resumed. Each tick redraws only the digit places whose value changed. When
 * no whole second remains, the timer logs a rollover, zeroes the digits and calls setupTimer
 * again.
 */
package com.ralmetec.dailycuriosity.digest;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.EventLogger;
import com.ralmetec.dailycuriosity.InternalWebViewActivity;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.util.DateUtils;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class CountdownFragment extends Fragment {

    public static final String ARG_OBJECT = "countdown";
    /**
     * Vertical distance in pixels that a digit moves during a flip: the new digit starts this far
     * above its place and the old one ends this far below.
     */
    public static final float TRANSLATE_Y_OFFSET = 150f;
    public static final String TAG = CountdownFragment.class.getSimpleName();

    private DigestCountDownTimer mCountDownTimer;
    private OnCounterFlipListener mCallback;
    private WeakReference<Activity> mActivityRef;
    /**
     * Target time of the current timer; it is also formatted into the date sent with website
     * clicks and rollover events.
     */
    private Date mNextDigestDate;
    private View mRootView;

    public static CountdownFragment newInstance() {
        CountdownFragment f = new CountdownFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (mActivityRef != null) {
            mActivityRef.clear();
            mActivityRef = null;
        }
        mActivityRef = new WeakReference<>(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.countdown_fragment, container, false);

        View moreButton = mRootView.findViewById(R.id.countdown_subtitle);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent moreIntent = new Intent((Context) mActivityRef.get(), InternalWebViewActivity.class);
                moreIntent.putExtra("url", "https://m.ralmetec.com");
                startActivity(moreIntent);
                EventLogger.getInstance(mActivityRef.get().getApplicationContext()).onWebsiteClick(
                        DateUtils.getDefaultDateFormat().format(mNextDigestDate),
                        "future"
                );
            }
        });

        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The timer is rebuilt on every start so that the remaining time is measured from now;
        // onResume, which follows, starts it.
        setupTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mCountDownTimer != null) {
            mCountDownTimer.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mCountDownTimer != null) {
            // Cancelling here stops ticks and view updates while the fragment is paused; the next
            // onStart and onResume rebuild and restart the timer.
            mCountDownTimer.cancel();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnCounterFlipListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnCounterFlipListener");
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void setupTimer() {
        // An existing timer is cancelled first so that two timers never drive the same digits.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }

        // Configure the next delivery time.
        mNextDigestDate = DateUtils.getTomorrow();

        // Example: with the target 2 h 5 min ahead, timeDelta is 7,500,000 ms and the timer ticks
        // every 1000 ms from there.
        long timeDelta = mNextDigestDate.getTime() - System.currentTimeMillis();
        mCountDownTimer = new DigestCountDownTimer(timeDelta, 1000);
    }

    public interface OnCounterFlipListener {
        void onCounterFlip();
    }

    private class DigestCountDownTimer extends CountDownTimer {

        /**
         * Last hour and minute totals that were drawn; the starting value of -1 makes the first
         * tick draw both pairs.
         */
        private int currentHours = -1;
        private int currentMinutes = -1;

        public DigestCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // All three values are totals of the remaining time, not clock fields: with 7,500,000
            // ms left, hours is 2, minutes is 125 and seconds is 7500, which is why minutes and
            // seconds are reduced modulo 60 before display.
            final int hours = (int)TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
            final int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
            final int seconds = (int) TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);

            // No whole second left: treat the countdown as finished.
            if (hours <= 0 && minutes <= 0 && seconds <= 0) {
                onFinish();
            } else {
                // Hours and minutes are redrawn only when their totals change, while seconds are
                // passed on every tick and setTextView filters out digits that have not changed.
                if (currentHours != hours) {
                    currentHours = hours;
                    setTextDigits(currentHours, R.id.countdown_hours0, R.id.countdown_hours1);
                }
                if (currentMinutes != minutes) {
                    currentMinutes = minutes;
                    setTextDigits(currentMinutes % 60, R.id.countdown_minutes0, R.id.countdown_minutes1);
                }
                // Example: 7,499,000 ms left gives 7499 seconds, and 7499 % 60 = 59 is drawn as 5
                // and 9.
                setTextDigits(seconds % 60 % 60, R.id.countdown_seconds0, R.id.countdown_seconds1);
            }
        }

        @Override
        public void onFinish() {
            // Send the countdown rollover event.
            Activity activity = mActivityRef.get();
            // If the activity is gone, nothing is logged, the digits stay as they are and no new
            // timer is built.
            if (activity != null) {
                // Compute the old digest date and use it to report the event.
                String digestDate = DateUtils.getDefaultDateFormat().format(mNextDigestDate);
                EventLogger.getInstance(activity.getApplicationContext()).onCountdownRollover(digestDate);

                // Set digits to 0.
                setTextView(R.id.countdown_hours0, 0);
                setTextView(R.id.countdown_hours1, 0);
                setTextView(R.id.countdown_minutes0, 0);
                setTextView(R.id.countdown_minutes1, 0);
                setTextView(R.id.countdown_seconds0, 0);
                setTextView(R.id.countdown_seconds1, 0);

                // Refresh/renew the timer.
                setupTimer();
            }
        }

        /**
         * Splits a value into a tens digit and a units digit: 7 becomes 0 and 7, and 42 becomes 4
         * and 2.
         */
        private void setTextDigits(int remaining, int firstPlace, int secondPlace) {
            if (remaining < 10) {
                setTextView(firstPlace, 0);
                setTextView(secondPlace, remaining);
            } else {
                setTextView(firstPlace, remaining / 10);
                setTextView(secondPlace, remaining % 10);
            }
        }

        /**
         * Does nothing when the text already equals value, so unchanged places do not flip.
         * Otherwise it relies on the digit's parent holding a second TextView at child index 1.
         * That view takes the old text, slides down and fades out, while this view, set
         * transparent and raised by the offset, slides down into place and fades in, and all four
         * animations play together.
         */
        private void setTextView(int resourceId, int value) {
            final TextView textView = (TextView) mRootView.findViewById(resourceId);
            String previousVal = textView.getText().toString();

            if (!previousVal.equals(String.valueOf(value))) {
                final TextView outView = (TextView) ((ViewGroup) textView.getParent()).getChildAt(1);
                outView.setText(previousVal);
                outView.setTranslationY(0);
                outView.setAlpha(1);
                textView.setAlpha(0);
                textView.setTranslationY(-TRANSLATE_Y_OFFSET);
                textView.setText(String.valueOf(value));

                ObjectAnimator animAlphaIn = ObjectAnimator.ofFloat(textView, "alpha", 1);
                ObjectAnimator animAlphaOut = ObjectAnimator.ofFloat(outView, "alpha", 0);
                ObjectAnimator animSlideIn = ObjectAnimator.ofFloat(textView, "translationY", 0);
                ObjectAnimator animSlideOut = ObjectAnimator.ofFloat(outView, "translationY", TRANSLATE_Y_OFFSET);

                AnimatorSet animSet = new AnimatorSet();
                animSet.playTogether(animAlphaIn, animAlphaOut, animSlideIn, animSlideOut);
                animSet.start();
            }
        }
    }
}
