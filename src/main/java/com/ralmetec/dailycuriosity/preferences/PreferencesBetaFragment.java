/*
 * Shows the beta preferences from an XML resource inside a shared layout that has its own header
 * text. Clicks on the theme and listening switches are logged with their new state. A theme click
 * also sets a flag that onDetach reads: if it is set, the app's launch intent is started with
 * FLAG_ACTIVITY_CLEAR_TASK so the app restarts under the new theme. The speed, pitch and
 * fast-scroll keys are declared here but are not handled in this class.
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

import com.ralmetec.dailycuriosity.EventLogger;
import com.ralmetec.dailycuriosity.R;

import java.lang.ref.WeakReference;

public class PreferencesBetaFragment extends PreferenceFragment {
    public static final String TAG = "PreferencesBetaFragment";

    public static final String CONTENT_THEME_KEY = "preference_content_theme";
    public static final String CONTENT_LISTENING_KEY = "preference_content_listening";
    public static final String CONTENT_LISTENING_SPEED_KEY = "preference_content_listening_speed";
    public static final String CONTENT_LISTENING_PITCH_KEY = "preference_content_listening_pitch";
    public static final String FEED_FAST_SCROLL_KEY = "preference_feed_fast_scroll";

    private WeakReference<Activity> activityRef;
    private Context appContext;
    private boolean nightModeChanged;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops any earlier activity reference before taking the current one.
        if (activityRef != null) {
            activityRef.clear();
            activityRef = null;
        }
        activityRef = new WeakReference<Activity>(getActivity());
        // The application context outlives the activity, so logging and the relaunch in onDetach
        // can still use it.
        appContext = activityRef.get().getApplicationContext();
        nightModeChanged = false;

        addPreferencesFromResource(R.xml.fragment_beta_preference);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.preferences_activity, null);
        ((TextView) rootView.findViewById(R.id.header_text)).setText(getString(R.string.preferences_beta));
        return rootView;
    }

    @Override
    public void onDetach() {
        // If the night mode was changed, restart the app to apply
        if (nightModeChanged) {
            Intent intent = appContext.getPackageManager()
                    .getLaunchIntentForPackage(appContext.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        // Cleared so that a later detach does not restart the app without a new theme click.
        nightModeChanged = false;

        super.onDetach();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

        String key = preference.getKey();
        if (key != null) {
            switch (key) {
                // Any click on the theme switch marks a restart, even one that toggles it back to
                // its first state. The logged value is the state after the click, because the
                // switch toggles before this callback runs.
                case CONTENT_THEME_KEY:
                    nightModeChanged = true;
                    EventLogger.getInstance(appContext)
                            .onNightModeClick(((TwoStatePreference) preference).isChecked());
                    break;

                case CONTENT_LISTENING_KEY:
                    EventLogger.getInstance(appContext)
                            .onListeningModeClick(((TwoStatePreference) preference).isChecked());
                    break;
            }
        }

        // The base class still handles the click after it is logged.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}
