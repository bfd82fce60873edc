/*
 * Builds a centred text bar in code and slides it in from below or out again. onCreateView creates
 * it as GONE. slideUp makes it visible and animates it up from one bar height below its place.
 * slideDown animates it back down and hides it at the end. Both do nothing before onCreateView has
 * run, or when the bar is already in the state they would set.
 */
package com.ralmetec.dailycuriosity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.util.TextFormats;

/**
 * A bar at the bottom of the screen that tells the user the app is offline. It starts hidden;
 * slideUp shows it and slideDown hides it again.
 */
public class OfflineAlertFragment extends Fragment {

    public static final String TAG = OfflineAlertFragment.class.getSimpleName();

    private static final int ANIM_DURATION = 300;

    private TextView mAlertView;

    public static OfflineAlertFragment newInstance() {
        return new OfflineAlertFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mAlertView = new TextView(inflater.getContext());
        // 12 density-independent pixels, so at a scale of 2 the padding is 24 pixels on each side.
        int padding = (int) (12 * AppConfig.scale);
        mAlertView.setPadding(padding, padding, padding, padding);
        mAlertView.setGravity(Gravity.CENTER);
        mAlertView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mAlertView.setTextColor(getResources().getColor(R.color.white));
        mAlertView.setBackgroundColor(getResources().getColor(R.color.darkest_gray));
        mAlertView.setText(TextFormats.fromHtml(getString(R.string.curiosity_is_offline)));
        mAlertView.setVisibility(View.GONE);
        return mAlertView;
    }

    public void slideUp() {
        if (mAlertView == null || mAlertView.getVisibility() == View.VISIBLE) {
            return;
        }
        mAlertView.setVisibility(View.VISIBLE);
        // Posted so that it runs after the view, just made visible, has been laid out; before that
        // getHeight can still be 0 and the bar would not start below its place.
        mAlertView.post(new Runnable() {
            @Override
            public void run() {
                mAlertView.setTranslationY(mAlertView.getHeight());
                mAlertView.animate().setDuration(ANIM_DURATION).translationY(0).setListener(null);
            }
        });
    }

    public void slideDown() {
        if (mAlertView == null || mAlertView.getVisibility() != View.VISIBLE) {
            return;
        }
        // Visibility stays VISIBLE while this animation runs; only the end action sets GONE.
        mAlertView.animate().setDuration(ANIM_DURATION).translationY(mAlertView.getHeight())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        mAlertView.setVisibility(View.GONE);
                    }
                });
    }
}
