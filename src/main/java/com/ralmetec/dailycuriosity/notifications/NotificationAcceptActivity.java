package com.ralmetec.dailycuriosity.notifications;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.messaging.DigestScheduler;

/**
 * Activity shown once the user accepts notifications. Enables the daily digest
 * and closes when the settings are saved.
 */
public class NotificationAcceptActivity extends FragmentActivity implements View.OnClickListener {

    // region Lifecycle Methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    // endregion Lifecycle Methods


    // region Private Methods

    private void setupViews() {
        setContentView(R.layout.notifications_accept_activity);
        findViewById(R.id.btn_notifications_save).setOnClickListener(this);
        NotificationFragment frag = (NotificationFragment) getSupportFragmentManager().findFragmentById(R.id.notifications_fragment);
        // The fragment comes from the layout, so its views exist only after setContentView;
        // enabling it also logs an analytics toggle.
        frag.setNotificationsEnabled(true);

        DigestScheduler digestSettings = DigestScheduler.getInstance(getApplicationContext());
        // Written only when off, so an already enabled digest is left untouched.
        if (!digestSettings.isDigestEnabled()) {
            digestSettings.setDigestEnabled(true);
        }
    }

    // endregion Private Methods


    // region View.OnClickListener Methods

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_notifications_save:
                // Save only closes; the hour is stored by the fragment once the seek bar settles.
                finish();
                break;

            default:
                break;
        }
    }

    // endregion

}
