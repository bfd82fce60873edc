/*
 * Shows a form that finishes a sign-up using values passed to newInstance. The email, network
 * code, network id and extras travel through the arguments bundle into fields in onCreate, and the
 * email prefills the input in onCreateView. A submit click validates the edited email and hands
 * it, with the other values unchanged, to the host's OnCtfListener. The back button click goes
 * straight to the host activity as a View.OnClickListener, so the host must implement both
 * interfaces.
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
import android.widget.EditText;

import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.util.Validator;

import java.lang.ref.WeakReference;

/**
 * A simple {@link Fragment} subclass.
 */
public class CompleteSignUpFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "b";
    public static final int[] NETWORK_LABELS = {R.string.facebook, R.string.twitter, R.string.google};

    private OnCtfListener listener;
    /**
     * Held weakly so the fragment does not keep the activity alive after the activity is
     * destroyed.
     */
    private WeakReference<Activity> activityRef;

    private String email;
    private int network;
    private String networkId;
    private Bundle extras;

    private EditText emailField;

    public CompleteSignUpFragment() {
        // Required empty public constructor
    }

    /**
     * All values go into arguments so they survive recreation through the empty constructor; a
     * null extras bundle is stored as is and read back as null.
     */
    static CompleteSignUpFragment newInstance(String email, int provider, String networkId, Bundle extras) {
        CompleteSignUpFragment fragment = new CompleteSignUpFragment();
        Bundle args = new Bundle();
        args.putString("email", email);
        args.putInt("network", provider);
        args.putString("networkId", networkId);
        args.putBundle("extras", extras);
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

        Bundle args = getArguments();
        // Without arguments the fields keep their defaults: null strings and network 0.
        if (args != null) {
            this.email = args.getString("email");
            this.network = args.getInt("network");
            this.networkId = args.getString("networkId");
            this.extras = args.getBundle("extras");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ctf_fragment, container, false);

        emailField = view.findViewById(R.id.ctf_email);
        // A null email leaves the field empty for the user to type in.
        if (email != null) {
            emailField.setText(email);
        }

        Button btnSubmit = view.findViewById(R.id.btn_ctf_submit);
        btnSubmit.setText(getString(R.string.complete_sign_up));
        btnSubmit.setOnClickListener(this);

        view.findViewById(R.id.btn_back_to_login).setOnClickListener(this);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both attach overloads do the same cast, so the listener is set whichever one the
        // framework invokes. A host that does not implement the interface fails at attach time
        // with a ClassCastException naming it.
        try {
            listener = (OnCtfListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnCtfListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (OnCtfListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnCtfListener");
        }
    }

    @Override
    public void onClick(View v) {
        Activity activity = activityRef.get();
        // Only the back button is routed to the host, which receives the same view and can branch
        // on its id; every other click is treated as submit.
        if (v.getId() == R.id.btn_back_to_login) {
            ((View.OnClickListener) activity).onClick(v);
            return;
        }

        // Reads the field rather than the prefilled value, so user edits count; the text is not
        // trimmed, so surrounding spaces reach Validator as typed.
        String email = emailField.getText().toString();
        if (Validator.isValidEmail(email)) {
            listener.onCompleteSignUp(email, network, networkId, extras);
        } else {
            listener.showErrorDialog(getString(R.string.invalid_email), getString(R.string.enter_valid_email));
        }
    }

    /**
     * onCompleteSignUp receives the checked email plus the network, id and extras exactly as they
     * came from the arguments; showErrorDialog receives already resolved title and message
     * strings.
     */
    public interface OnCtfListener {
        void onCompleteSignUp(String email, int network, String networkId, Bundle extras);
        void showErrorDialog(String title, String message);
    }
}
