/*
 * Shows a password-reset form. A submit click checks the trimmed email and asks the host
 * OnForgotPasswordListener either to reset it or to show an error dialog. The back button click is
 * forwarded to the host activity's own click handler. The activity is captured weakly in onCreate
 * and the listener is cast in onAttach, so the host must implement both OnForgotPasswordListener
 * and View.OnClickListener.
 */
package com.ralmetec.dailycuriosity.auth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.util.Validator;

import java.lang.ref.WeakReference;

/**
 * A simple {@link Fragment} subclass.
 */
public class ForgotPasswordFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "c";

    /**
     * Held weakly so the fragment does not keep the activity alive after it is destroyed.
     */
    private WeakReference<Activity> activityRef;

    private OnForgotPasswordListener listener;

    public ForgotPasswordFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops any earlier reference before wrapping the current activity.
        if (activityRef != null) {
            activityRef.clear();
            activityRef = null;
        }
        activityRef = new WeakReference<>(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.forgot_password_fragment, container, false);

        view.findViewById(R.id.btn_forgot_password_submit).setOnClickListener(this);
        view.findViewById(R.id.btn_back_to_signup).setOnClickListener(this);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The same cast appears in both attach overloads, so the listener is set whichever one
        // runs; a non-implementing host fails here with a ClassCastException.
        try {
            listener = (OnForgotPasswordListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnForgotPasswordListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (OnForgotPasswordListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnForgotPasswordListener");
        }
    }

    @Override
    public void onClick(View v) {
        Activity activity = activityRef.get();

        // The host receives the clicked view itself and must implement View.OnClickListener to
        // handle navigation by id.
        if (v.getId() == R.id.btn_back_to_signup) {
            ((View.OnClickListener) activity).onClick(v);
            return;
        }

        String email = ((EditText) getView().findViewById(R.id.reset_email)).getText().toString().trim();
        if (Validator.isValidEmail(email)) {
            listener.onResetPassword(email);
        } else {
            listener.showErrorDialog(getString(R.string.invalid_email),
                    getString(R.string.enter_valid_email));
        }
    }

    /**
     * Errors are shown by the host with title and message already resolved from string resources.
     */
    public interface OnForgotPasswordListener {
        void onResetPassword(final String email);
        void showErrorDialog(String title, String message);
    }
}
