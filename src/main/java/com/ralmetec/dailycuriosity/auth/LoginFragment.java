/*
 * Shows a login form. A submit click validates the identifier and then the password, stops at the
 * first failure with an error dialog through the host's OnLoginListener, and otherwise passes both
 * to onLogin. The back and forgot-password clicks skip validation and go to the host activity as a
 * View.OnClickListener, which tells them apart by id. onCreate captures the activity weakly and
 * onAttach casts it to the listener, so the host must implement both interfaces.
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
 * Login page fragment
 */
public class LoginFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "d";

    /**
     * Weak so the fragment does not keep the activity alive after it is destroyed.
     */
    private WeakReference<Activity> activityRef;

    private OnLoginListener listener;

    public LoginFragment() {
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
        View view = inflater.inflate(R.layout.login_fragment, container, false);

        view.findViewById(R.id.btn_login_submit).setOnClickListener(this);
        view.findViewById(R.id.lbl_forgot_password).setOnClickListener(this);
        view.findViewById(R.id.btn_back_to_signup).setOnClickListener(this);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Mirrored in both attach overloads so whichever the framework calls sets the
            // listener; a host lacking the interface fails here with a ClassCastException.
            listener = (OnLoginListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnLoginListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (OnLoginListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnLoginListener");
        }
    }

    /**
     * Called when a button is clicked
     * @param view the clicked view
     */
    @Override
    public void onClick(View view) {
        Activity activity = activityRef.get();

        // Both navigation clicks reach the same host handler with the clicked view, so the host
        // branches on the id.
        if (view.getId() == R.id.btn_back_to_signup
                || view.getId() == R.id.lbl_forgot_password) {
            // Move to another component
            ((View.OnClickListener) activity).onClick(view);
            return;
        }

        // Check the validity of the user inputted username or email
        View parentView = getView();
        String username = ((EditText) parentView.findViewById(R.id.login_email)).getText().toString();
        // The identifier passes when Validator accepts it as either a username or an email; only
        // when both checks reject it is the error shown. It is not trimmed before checking.
        if (!Validator.isValidUsername(username) && !Validator.isValidEmail(username)) {
            listener.showErrorDialog(getString(R.string.invalid_login),
                    getString(R.string.enter_valid_login));
            return;
        }

        // Check the validity of the user inputted password
        String password = ((EditText) parentView.findViewById(R.id.login_password)).getText().toString();
        if (!Validator.isValidPassword(password)) {
            listener.showErrorDialog(getString(R.string.invalid_password),
                    getString(R.string.enter_valid_password));
            return;
        }

        // Both values are sent untrimmed, exactly as typed.
        listener.onLogin(username, password);
    }

    /**
     * showErrorDialog receives resolved strings; onLogin runs only after both checks pass.
     */
    public interface OnLoginListener {
        void showErrorDialog(String title, String message);
        void onLogin(String username, String password);
    }
}
