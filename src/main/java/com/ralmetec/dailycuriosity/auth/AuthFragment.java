/*
 * Inflates the auth layout and, when newInstance was called with fadeIn true, fades the view in
 * from fully transparent.
 */
package com.ralmetec.dailycuriosity.auth;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmetec.dailycuriosity.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class AuthFragment extends Fragment {

    public static final String TAG = "a";

    public AuthFragment() {
        // Required empty public constructor
    }

    /**
     * The flag goes into the arguments bundle rather than a field, so it survives when the
     * framework recreates the fragment through the empty constructor.
     */
    static AuthFragment newInstance(boolean fadeIn) {
        AuthFragment fragment = new AuthFragment();
        Bundle args = new Bundle();
        args.putBoolean("fadeIn", fadeIn);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.auth_fragment, container, false);
        // Without arguments or the flag there is no animation. With it, the view starts invisible
        // and reaches full opacity 500 ms after a 500 ms delay, so about 1000 ms after the
        // animation starts.
        if (getArguments() != null && getArguments().getBoolean("fadeIn", false)) {
            view.setAlpha(0);
            view.animate().alpha(1).setStartDelay(500).setDuration(500).setListener(null);
        }
        return view;
    }
}
