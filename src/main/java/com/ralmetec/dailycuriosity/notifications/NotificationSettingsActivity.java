/*
 * Hosts NotificationFragment for changing the digest time. On creation it inflates the layout,
 * checks whether the "daily_digest" push type is enabled and passes that state to the fragment,
 * then records a screen view. Its back button just triggers the normal back behaviour.
 */
package com.ralmetec.dailycuriosity.notifications;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.ralmetec.dailycuriosity.CuriosityAnalytics;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.messaging.PushSubscriptionManager;

public class NotificationSettingsActivity extends FragmentActivity implements View.OnClickListener {

    public static final String TAG = "NotificationSettingsActivity";
    private NotificationFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifications_activity);
        // The fragment is looked up by id in the inflated layout, so this must run after
        // setContentView.
        initFragment();
        CuriosityAnalytics.getInstance(getApplicationContext()).trackScreen("notification time");
    }


    private void initFragment() {
        // The fragment's enabled state follows the push subscription for the "daily_digest" type,
        // not DigestScheduler's own setting.
        boolean enabled = PushSubscriptionManager.getInstance(getApplicationContext()).isTypeEnabled("daily_digest");
        fragment = (NotificationFragment) getSupportFragmentManager().findFragmentById(R.id.notifications_fragment);
        fragment.setNotificationsEnabled(enabled);
    }

    // region View.OnClickListener Methods

    @Override
    public void onClick(View v) {
         switch (v.getId()) {
            case R.id.btn_notifications_back:
                this.onBackPressed();
                break;

            default:
                break;
        }
    }

    // endregion
}
