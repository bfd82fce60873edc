/*
 * Collects a password to merge with the account whose email it displays. newInstance puts the
 * email and username into the arguments, onCreate copies the non-null ones into fields, and
 * onCreateView shows the email and keeps the password field. A submit click runs validate, which
 * reports a problem through the host's OnMergeSubmitListener, and on success calls onMerge with
 * the stored username and email and the typed password. The forgot-password click is handed to the
 * host activity as a View.OnClickListener.
 */
package com.ralmetec.dailycuriosity.auth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.util.Validator;

import java.lang.ref.WeakReference;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass.
 */
public class MergeFragment extends Fragment implements View.OnClickListener {

    /**
     * Set only from non-null arguments in onCreate; otherwise it stays null.
     */
    private String username;
    private String email;
    /**
     * Kept from onCreateView so validate and onClick can read the typed password; it is null until
     * the view is inflated.
     */
    private TextView passwordField;

    private OnMergeSubmitListener listener;
    /**
     * Weak so the fragment does not keep the activity alive after it is destroyed.
     */
    private WeakReference<Activity> activityRef;

    public MergeFragment() {
        // Required empty public constructor
    }

    static MergeFragment newInstance(String email, String username) {
        MergeFragment fragment = new MergeFragment();
        Bundle args = new Bundle();
        args.putString("email", email);
        args.putString("username", username);
        fragment.setArguments(args);
        return fragment;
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

        // A null argument leaves the field as it was instead of overwriting it.
        if (getArguments() != null) {
            String username = getArguments().getString("username");
            if (username != null) {
                this.username = username;
            }
            String email = getArguments().getString("email");
            if (email != null) {
                this.email = email;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.merge_fragment, container, false);

        // Fades in over 500 ms after a 500 ms delay, only when the arguments carry a true fadeIn
        // flag.
        if (getArguments() != null && getArguments().getBoolean("fadeIn", false)) {
            view.setAlpha(0);
            view.animate().alpha(1).setStartDelay(500).setDuration(500).setListener(null);
        }

        ((TextView) view.findViewById(R.id.merge_existing_email))
                .setText(getArguments().getString("email"));
        ((Button) view.findViewById(R.id.btn_merge_submit)).setOnClickListener(this);

        // Stored for later reads at click time instead of being looked up again.
        passwordField = (TextView) view.findViewById(R.id.merge_password);
        view.findViewById(R.id.lbl_forgot_password).setOnClickListener(this);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Repeated in both attach overloads so the listener is set whichever one runs; a host
        // lacking the interface fails here with a ClassCastException.
        try {
            listener = (OnMergeSubmitListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnMergeSubmitListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (OnMergeSubmitListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnMergeSubmitListener");
        }
    }

    @Override
    public void onClick(View view) {
        Activity activity = activityRef.get();

        // The host receives the clicked view and must implement View.OnClickListener to switch
        // screens by id.
        if (view.getId() == R.id.lbl_forgot_password) {
            // Switch to forgot pass
            ((View.OnClickListener) activity).onClick(view);
            return;
        }

        // Other ids are ignored. Because of the short-circuit, validate and its dialogs run only
        // for the submit button.
        if (view.getId() == R.id.btn_merge_submit && validate()) {
            listener.onMerge(username, email, passwordField.getText().toString());
        }
    }

    /**
     * Shows at most one dialog and returns false. It first checks the stored email from the
     * arguments, not anything the user typed, then the password.
     */
    public boolean validate() {
        if (!Validator.isValidEmail(email)) {
            listener.showErrorDialog(getString(R.string.invalid_email), getString(R.string.auth_merge_invalid_email));
            return false;
        }

        // The null guards make a missing field or null text count as valid; the check fails only
        // when there is text that Validator rejects.
        if (passwordField != null && passwordField.getText() != null
                && !Validator.isValidPassword(passwordField.getText().toString())) {
            listener.showErrorDialog(getString(R.string.invalid_password), getString(R.string.auth_merge_invalid_password));
            return false;
        }

        return true;
    }

    /**
     * onMerge receives the username and email from the arguments and the raw typed password.
     */
    public interface OnMergeSubmitListener {
        void onMerge(String username, String email, String password);
        void showErrorDialog(String title, String message);
    }
}
