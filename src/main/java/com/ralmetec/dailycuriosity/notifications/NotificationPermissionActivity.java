/*
 * Asks the user whether to receive content notifications and routes on the answer. Either button
 * marks the prompt as shown in AppPrefs. "Ask later" unsubscribes from content pushes and
 * continues to the daily feed, while "yes" subscribes, syncs subscriptions when the subscribe
 * callback fires, and opens NotificationAcceptActivity. The activity finishes after starting the
 * next screen, so back navigation does not return to it.
 */
package com.ralmetec.dailycuriosity.notifications;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ralmetec.dailycuriosity.CuriosityAnalytics;
import com.ralmetec.dailycuriosity.DailyFeedActivity;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.UserManager;
import com.ralmetec.dailycuriosity.messaging.PushSubscriptionManager;
import com.ralmetec.dailycuriosity.model.client.UserApi;
import com.ralmetec.dailycuriosity.util.AppPrefs;

public class NotificationPermissionActivity extends Activity implements View.OnClickListener{

    public static final String TAG = "NotificationPermissionActivity";

    private View askLaterButton;
    private View yesButton;

    private PushSubscriptionManager messagingClient;

    private UserApi user;

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notfications_permission_activity);

        context = getApplicationContext();

        yesButton = findViewById(R.id.btn_notifications_yes);
        yesButton.setOnClickListener(this);
        askLaterButton = findViewById(R.id.btn_notifications_ask_later);
        askLaterButton.setOnClickListener(this);

        messagingClient = PushSubscriptionManager.getInstance(context);
        user = UserManager.getInstance().getCurrentUser();

        CuriosityAnalytics.getInstance(context).trackScreen("notification ask");
    }

    // region View.OnClickListener Methods

    @Override
    public void onClick(View v) {

        Intent intent = null;

        switch (v.getId()) {
            case R.id.btn_notifications_ask_later:
                // Only this branch sets a result; the yes branch leaves the default.
                NotificationPermissionActivity.this.setResult(RESULT_CANCELED);
                // Both branches mark the prompt as shown before making any subscription call.
                AppPrefs.setNotificationsPermissionShown(context, true);
                messagingClient.unsubscribeContent();
                intent = new Intent(this, DailyFeedActivity.class);
                break;

            case R.id.btn_notifications_yes:

                AppPrefs.setNotificationsPermissionShown(context, true);

                // The callback runs onSubscriptionResult, which ignores both arguments and only
                // syncs subscriptions.
                messagingClient.subscribeContent(this::onSubscriptionResult);

                intent = new Intent(this, NotificationAcceptActivity.class); // go to the thing where you can set things
                break;

            default:
                break;
        }

        // An unknown view id leaves intent null, so nothing starts and the activity stays open.
        if (intent != null) {
            startActivity(intent);
            finish();
        }

    }

    // endregion

    private void onSubscriptionResult(String subscription, boolean s) {
        messagingClient.syncSubscriptions();
    }
}
