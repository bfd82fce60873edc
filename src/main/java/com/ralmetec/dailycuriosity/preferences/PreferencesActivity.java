/*
 * Hosts the settings screens. It picks the dark style when the theme preference is on, shows
 * PreferencesGeneralFragment in the content view and records a settings screen view. Sub-screens
 * replace the general fragment without using the back stack, so onBackPressed brings the general
 * fragment back when its tag is missing instead of leaving the activity. A header back button
 * wired to this listener takes the same route.
 */
package com.ralmetec.dailycuriosity.preferences;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;

import com.ralmetec.dailycuriosity.CuriosityAnalytics;
import com.ralmetec.dailycuriosity.R;

public class PreferencesActivity extends PreferenceActivity implements View.OnClickListener {

    public static final String TAG = "PreferencesActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme must run before super.onCreate so the style is in place before any view is
        // built.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("preference_content_theme", false)) {
            setTheme(R.style.PreferenceActivityStyle_Dark);
        }
        super.onCreate(savedInstanceState);
        showGeneralPreferences();
        CuriosityAnalytics.getInstance(getApplicationContext()).trackScreen("settings");
    }

    private void showGeneralPreferences() {
        // The tag is what onBackPressed later looks up to tell the general screen from a
        // sub-screen.
        getFragmentManager().beginTransaction()
            .replace(android.R.id.content, new PreferencesGeneralFragment(), PreferencesGeneralFragment.TAG)
            .commit();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            Fragment prefGeneralFrag = fm.findFragmentByTag(PreferencesGeneralFragment.TAG);
            // A missing tag means a sub-screen such as notifications or beta is showing; the press
            // is consumed by swapping the general screen back in.
            if (prefGeneralFrag == null) {
                showGeneralPreferences();
                return;
            } else {
                fm.popBackStack();
            }
        }
        // Reached when the general screen is showing, so the press leaves the activity as usual.
        super.onBackPressed();
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // TAG is the general fragment's fully qualified class name, so only that class passes.
        return PreferencesGeneralFragment.TAG.equals(fragmentName);
    }

    @Override
    public void onClick(View button) {
        switch(button.getId()){
            case R.id.btn_header_back:
                onBackPressed();
                break;
        }
    }
}
