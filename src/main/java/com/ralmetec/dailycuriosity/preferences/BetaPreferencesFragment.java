/*
 * Shows the beta settings screen from its XML resource inside the shared preferences header
 * layout, and reports to analytics each click on its two switches with the state the switch
 * reports. A click on the theme switch sets a flag that onDetach reads. When the fragment then
 * leaves for any reason other than a configuration change, it relaunches the app's launch activity
 * with the task cleared, so activities are rebuilt and read the theme value again, as
 * PreferencesActivity does in onCreate.
 */
package com.ralmetec.dailycuriosity.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.CuriosityAnalytics;
import com.ralmetec.dailycuriosity.R;

import java.lang.ref.WeakReference;

public class BetaPreferencesFragment extends PreferenceFragment {

    public static final String TAG = "a";

    /**
     * Only a weak hold on the host; the application context in the next field outlives it and
     * serves analytics and the relaunch in onDetach.
     */
    private WeakReference<Activity> activity;
    private Context context;
    /**
     * Set by a theme switch click; onDetach acts on it and then resets it.
     */
    private boolean restartOnExit;

    public BetaPreferencesFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // cleanup any existing activity reference and get a new one
        if (activity != null) {
            activity.clear();
            activity = null;
        }
        activity = new WeakReference<>(getActivity());
        // Assumes getActivity() is non-null during onCreate; the application context is taken once
        // here and kept.
        context = activity.get().getApplicationContext();
        restartOnExit = false;

        addPreferencesFromResource(R.xml.fragment_beta_preference);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.preferences_activity, null);
        ((TextView) v.findViewById(R.id.header_text)).setText(getString(R.string.preferences_beta));
        return v;
    }

    @Override
    public void onDetach() {
        // isChangingConfigurations is true when the host is only being recreated, for example on
        // rotation, and no relaunch should happen then.
        if(restartOnExit && !getActivity().isChangingConfigurations()) {
            Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // FLAG_ACTIVITY_CLEAR_TASK finishes the activities already in the task, so the
            // relaunched activity starts fresh.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }
        restartOnExit = false;
        super.onDetach();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        final String key = preference.getKey();
        if (key != null) {
            switch (key) {
                case "preference_content_theme":
                    restartOnExit = true;

                    CuriosityAnalytics.getInstance(context).trackNightModeToggle(((TwoStatePreference)preference).isChecked());
                    break;
                case "preference_content_listening":
                    CuriosityAnalytics.getInstance(context).trackListeningModeToggle(((TwoStatePreference)preference).isChecked());
                    break;
            }
        }

        // Other keys, and clicks after tracking, go on to the framework's default handling, whose
        // result is returned.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}
