/*
 * Shows a non-cancelable terms and privacy dialog only to users whose id is not yet in a string
 * set stored in a private preferences file. Accepting adds the current session user's id to that
 * set and dismisses the dialog. The other two buttons open the terms or privacy page under the
 * configured web URL and leave the dialog open.
 */
package com.ralmetec.dailycuriosity;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralmetec.dailycuriosity.model.client.UserApi;
import com.ralmetec.dailycuriosity.util.ChromeTabUtils;

import java.util.HashSet;
import java.util.Set;

public class TermsAndConditionsDialog extends DialogFragment implements View.OnClickListener {
  public final String TAG = TermsAndConditionsDialog.class.getSimpleName();

  // Prefs file Name
  public final String TERMS_AND_CONDITIONS_FILE = "terms_and_conditions";
  public final String ACCEPTED_TERMS_USER_ID_KEY = "accepted_terms_user_ids";

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Back presses and outside taps cannot dismiss it, so only the accept button closes it.
    setCancelable(false);
  }

  @Override public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view =
        inflater.inflate(R.layout.terms_and_conditions_dialog, container, false);
    bindButtons(view);
    return view;
  }

  /**
   * This overload checks acceptance first and does not show the dialog when the current user's id
   * is already stored.
   */
  public void show(android.app.FragmentManager fragmentManager, String TAG,
      Activity activity) {
    if (!hasAcceptedTerms(activity)) {
      super.show(fragmentManager, TAG);
    }
  }

  private void bindButtons(View view) {
    ((Button) view.findViewById(R.id.accept_terms_btn)).setOnClickListener(this);
    ((Button) view.findViewById(R.id.view_terms_btn)).setOnClickListener(this);
    ((Button) view.findViewById(R.id.view_privacy_policy_btn)).setOnClickListener(this);
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.accept_terms_btn:
        acceptTerms();
        dismiss();
        break;
      case R.id.view_terms_btn:
        ChromeTabUtils.open(getActivity(), AppConfig.getWebUrl() + "/terms");
        break;
      case R.id.view_privacy_policy_btn:
        ChromeTabUtils.open(getActivity(), AppConfig.getWebUrl() + "/privacy");
        break;
    }
  }

  private boolean hasAcceptedTerms(Activity activity) {
    UserApi user = Session.get().getUser();
    Set<String> acceptedTermsSet =
        getAcceptedTermsIds(activity.getApplicationContext().getSharedPreferences(TERMS_AND_CONDITIONS_FILE, 0));

    return acceptedTermsSet.contains(user.getId());
  }

  private Set<String> getAcceptedTermsIds(SharedPreferences prefs) {
    // An empty set is the default when nothing was ever accepted, so on a fresh install the dialog
    // is shown.
    return prefs.getStringSet(ACCEPTED_TERMS_USER_ID_KEY, new HashSet<String>());
  }

  private void acceptTerms() {
    UserApi user = Session.get().getUser();
    SharedPreferences prefs =
      getActivity().getApplicationContext().getSharedPreferences(TERMS_AND_CONDITIONS_FILE,
        Context.MODE_PRIVATE);
    // The set returned by getStringSet must not be modified, so a copy is edited and written back
    // whole; ids of other users already stored are kept.
    Set<String> acceptedTermsIds = new HashSet<>(getAcceptedTermsIds(prefs));
    acceptedTermsIds.add(user.getId());

    SharedPreferences.Editor editor = prefs.edit();
    editor.putStringSet(ACCEPTED_TERMS_USER_ID_KEY, acceptedTermsIds);
    editor.apply();
  }
}
