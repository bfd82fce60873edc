/*
 * Shows the opening card of a digest, with one button that hands control to the host activity
 * through OnBeginCardListener. newInstance stores the digest date in the arguments, and
 * onCreateView reads it back. Each time the card becomes visible, setUserVisibleHint uses that
 * date to log a beginning-view event and track the screen. onAttach requires the activity to
 * implement the listener and throws a ClassCastException if it does not.
 */
package com.ralmetec.dailycuriosity.digest;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.EventLogger;
import com.ralmetec.dailycuriosity.R;

import java.lang.ref.WeakReference;

public class BeginCardFragment extends Fragment {

    public static final String TAG = BeginCardFragment.class.getSimpleName();

    private OnBeginCardListener mCallback;
    /**
     * Weak so the fragment does not keep the activity alive; onCreate replaces it each time the
     * fragment is created.
     */
    private WeakReference<Activity> mActivityRef;
    private View mRootView;
    private String mDigestDate;

    public static BeginCardFragment newInstance(String digestDate) {
        BeginCardFragment f = new BeginCardFragment();
        Bundle args = new Bundle();
        args.putString("date", digestDate);
        f.setArguments(args);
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
        mRootView = inflater.inflate(R.layout.begin_card_fragment, container, false);

        final Button btn = (Button) mRootView.findViewById(R.id.digest_begin_card_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled and faded before the callback runs, so repeated taps
                // can't fire onGoToTodayDigest twice. When AppConfig.lowMemoryDevice is set, alpha is set
                // directly instead of animated.
                btn.setEnabled(false);
                if (AppConfig.lowMemoryDevice) {
                    btn.setAlpha(0.25f);
                } else {
                    btn.animate()
                            .alpha(0.25f).setDuration(300)
                            .setListener(null);
                }
                mCallback.onGoToTodayDigest();
            }
        });

        // The date is read here rather than in onCreate, so it is set only once the view has been
        // created.
        if (getArguments() != null) {
            mDigestDate = getArguments().getString("date");
        }
        return mRootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast checks the contract: an activity that does not implement
            // OnBeginCardListener is rejected at attach time, not later when the button is tapped.
            mCallback = (OnBeginCardListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnCounterFlipListener");
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // mActivityRef is null until onCreate runs, so a visibility hint delivered before creation
        // logs nothing.
        if (isVisibleToUser && mActivityRef != null) {
            Context context = mActivityRef.get().getApplicationContext();
            EventLogger.getInstance(context).onDigestBeginningView(mDigestDate);
            EventLogger.getInstance(context).trackScreen("beginning/" + mDigestDate);
        }
    }

    /**
     * Implemented by the host activity. onGoToTodayDigest is called from the button's click
     * handler right after the button is disabled, so a second tap cannot repeat it.
     */
    public interface OnBeginCardListener {
        void onGoToTodayDigest();
    }
}
