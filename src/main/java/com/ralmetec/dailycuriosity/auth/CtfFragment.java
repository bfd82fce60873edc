/*
 * Collects an email address to go with a network type, a network id and an extras bundle, then
 * passes them to the host activity. newInstance packs these values into the arguments, onCreate
 * reads them into fields, and onCreateView prefills the email field and sends both buttons to
 * onClick. onAttach requires the host to implement OnCtfListener. onClick either hands the back
 * button to the activity or validates the email and reports an error or a submission through the
 * listener.
 */
package com.ralmetec.dailycuriosity.auth;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.util.Validator;

import java.lang.ref.WeakReference;

public class CtfFragment extends Fragment implements
        View.OnClickListener {

    public static final String TAG = "CtfFragment";

    public static final String ARG_EXTRAS = "extras";
    public static final String ARG_NETWORK_ID = "networkId";
    public static final String ARG_NETWORK = "network";
    public static final String ARG_EMAIL = "email";
    public static final int NETWORK_FACEBOOK = 0;
    public static final int NETWORK_TWITTER = 1;
    public static final int NETWORK_GOOGLE = 2;
    /**
     * Indexed by the NETWORK_* constants, so NETWORK_TWITTER (1) selects R.string.twitter.
     */
    public static final int[] NETWORKS = {
            R.string.facebook,
            R.string.twitter,
            R.string.google,
    };

    /**
     * Held weakly so the fragment does not keep the activity reachable; it is replaced on each
     * onCreate.
     */
    private WeakReference<Activity> activityRef;

    private String email;
    private int networkType;
    private String networkId;
    private Bundle extras;

    private EditText emailField;

    private OnCtfListener listener;

    /**
     * Values travel through setArguments so that onCreate can read them back under the same ARG_*
     * keys.
     */
    static CtfFragment newInstance(
            String email,
            int networkType,
            String networkId,
            Bundle extras) {

        CtfFragment f = new CtfFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, email);
        args.putInt(ARG_NETWORK, networkType);
        args.putString(ARG_NETWORK_ID, networkId);
        args.putBundle(ARG_EXTRAS, extras);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (activityRef != null) {
            activityRef.clear();
            activityRef = null;
        }
        activityRef = new WeakReference<Activity>(getActivity());

        Bundle args = getArguments();
        // Without arguments, email, networkId and extras stay null and networkType stays 0, which
        // equals NETWORK_FACEBOOK.
        if (args != null) {
            email = args.getString(ARG_EMAIL);
            networkType = args.getInt(ARG_NETWORK);
            networkId = args.getString(ARG_NETWORK_ID);
            extras = args.getBundle(ARG_EXTRAS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ctf_fragment, container, false);

        emailField = (EditText) v.findViewById(R.id.ctf_email);
        // Only a non-null email is prefilled; otherwise the field keeps whatever the layout gives
        // it.
        if (email != null) {
            emailField.setText(email);
        }

        Button submitButton = (Button) v.findViewById(R.id.btn_ctf_submit);
        submitButton.setText(getString(R.string.complete_sign_up));
        submitButton.setOnClickListener(this);

        v.findViewById(R.id.btn_back_to_login).setOnClickListener(this);

        return v;
    }

    /**
     * Both overloads assign the listener because Android calls the Activity form on older platform
     * versions and the Context form on newer ones; each rethrows with the host's name.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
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
    public void onClick(View view) {
        // The back button relies on the activity also implementing View.OnClickListener, since it
        // is cast without a check.
        Activity activity = activityRef.get();
        if (view.getId() == R.id.btn_back_to_login) {
            ((View.OnClickListener) activity).onClick(view);
            return;
        }

        // The field's current text is used rather than the argument email, so user edits take
        // effect; an invalid address never reaches onCtfSubmit.
        String email = emailField.getText().toString();
        if (!Validator.isValidEmail(email)) {
            listener.onAuthError(getString(R.string.invalid_email), getString(R.string.enter_valid_email));
            return;
        }

        listener.onCtfSubmit(email, networkType, networkId, extras);
    }

    /**
     * onCtfSubmit receives the validated email together with the network values taken unchanged
     * from the arguments.
     */
    public interface OnCtfListener {

        void onCtfSubmit(
                String email,
                int networkType,
                String networkId,
                Bundle extras);

        void onAuthError(String title, String message);
    }
}
