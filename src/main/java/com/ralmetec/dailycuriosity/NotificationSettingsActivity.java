/*
 * Shows a switch that turns daily digest notifications on or off. The stored state is read from
 * the shared notification manager when the screen is built and written back on each toggle click.
 * The notification fragment on the screen gets the same enabled flag at setup and after every
 * change, so it stays in step with the switch.
 */
package com.ralmetec.dailycuriosity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Switch;

import com.ralmetec.dailycuriosity.notify.DailyDigestNotificationManager;

public class NotificationSettingsActivity extends FragmentActivity implements View.OnClickListener {

    private NotificationFragment mNotificationFragment;
    private Switch mNotificationsToggle;
    private DailyDigestNotificationManager mDailyDigestNotificationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    /**
     * The manager is fetched before the layout is inflated so that its enabled flag can seed both
     * the switch and the fragment; setContentView has to run before any findViewById call, or the
     * lookups return null.
     */
    private void setupViews() {
        Context applicationContext = getApplicationContext();
        mDailyDigestNotificationManager = DailyDigestNotificationManager.getInstance(applicationContext);
        boolean notificationsEnabled = mDailyDigestNotificationManager.isEnabled();

        setContentView(R.layout.notifications_activity);

        // TODO: We might wanna use compound button here
        mNotificationsToggle = (Switch) findViewById(R.id.btn_notifications_toggle);
        // A click listener is used instead of a checked-change listener, so the setChecked call
        // just below does not feed back into onClick.
        mNotificationsToggle.setOnClickListener(this);
        mNotificationsToggle.setChecked(notificationsEnabled);

        mNotificationFragment = (NotificationFragment) getFragmentManager().findFragmentById(R.id.notifications_fragment);
        mNotificationFragment.setEnabledState(notificationsEnabled);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch(id) {
            case R.id.btn_notifications_back:
                finish();
                break;
            case R.id.btn_notifications_toggle:
                // By the time onClick runs the switch has already flipped, so isChecked gives the
                // new state, which is saved first and then passed to the fragment.
                boolean notificationsEnabled = mNotificationsToggle.isChecked();
                mDailyDigestNotificationManager.setEnabled(notificationsEnabled);
                mNotificationFragment.setEnabledState(notificationsEnabled);
                break;
        }
    }
}
