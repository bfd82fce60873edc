/*
 * Shows an email-and-password sign-up form. A submit click trims both inputs, checks the email and
 * then the password, reports the first failure through the host's OnSignUpListener, and otherwise
 * calls onSignUp with a null username. The back-to-login click is forwarded to the host activity
 * as a View.OnClickListener. The activity is held weakly from onCreate and cast to the listener in
 * onAttach, so the host must implement both interfaces.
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
 * Sign up page fragment
 */
public class SignUpFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "f";

    private OnSignUpListener listener;

    /**
     * Weak so the fragment does not keep the activity alive after it is destroyed.
     */
    private WeakReference<Activity> activityRef;

    public SignUpFragment() {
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
        View view = inflater.inflate(R.layout.signup_fragment, container, false);

        // Set click listeners
        view.findViewById(R.id.btn_signup_submit).setOnClickListener(this);
        view.findViewById(R.id.btn_back_to_login).setOnClickListener(this);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Duplicated in both attach overloads so whichever the framework calls sets the
            // listener; a non-implementing host fails here with a ClassCastException.
            listener = (OnSignUpListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSignUpListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (OnSignUpListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnSignUpListener");
        }
    }

    /**
     * Called when a button is clicked
     * @param view the clicked view
     */
    @Override
    public void onClick(View view) {
        // Fetched before branching, but only the submit path uses it.
        View parentView = getView();
        Activity activity = activityRef.get();

        // The host receives the clicked view and decides the navigation by its id.
        if (view.getId() == R.id.btn_back_to_login) {
            ((View.OnClickListener) activity).onClick(view);
            return;
        }

        // Check the email
        String email = ((EditText) parentView.findViewById(R.id.signup_email)).getText().toString().trim();
        // Checked before the password, so with both fields wrong only the email error is shown.
        if (!Validator.isValidEmail(email)) {
            listener.showErrorDialog(getString(R.string.invalid_email),
                    getString(R.string.enter_valid_email));
            return;
        }

        // Check the password
        String password = ((EditText) parentView.findViewById(R.id.signup_password)).getText().toString().trim();
        // The password was trimmed above, so spaces at its ends are dropped from both what is
        // checked and what is sent.
        if (!Validator.isValidPassword(password)) {
            listener.showErrorDialog(getString(R.string.invalid_password),
                    getString(R.string.enter_valid_password));
            return;
        }

        // This form collects no username, so receivers of onSignUp must accept null for it.
        listener.onSignUp(null, email, password);
    }

    public interface OnSignUpListener {
        void showErrorDialog(String title, String message);
        void onSignUp(String username, String email, String password);
    }
}
