/*
 * Drives the app end to end under Robolectric. Each test signs up on the server through AppRunner,
 * launches MainActivity and follows it to the daily feed, then works the settings screens, push
 * delivery, alarms, the widget factory or the analytics triggers. Results are checked in two
 * places: on Android shadows (notifications, scheduled alarms, started intents, logs) and on the
 * server's own state, read back through the app's API client. The helpers find preference rows in
 * the shown fragment's ListView, deliver push extras to FCMMessagingService, and read the server's
 * subscription map and counters. Network work finishes on other threads, so most checks poll with
 * idleUntil and a timeout.
 */
package com.ralmetec.dailycuriosity;

import static com.ralmetec.dailycuriosity.AppRunner.idleUntil;
import static com.ralmetec.dailycuriosity.AppRunner.startedBy;
import static com.ralmetec.dailycuriosity.AppRunner.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.ralmetec.dailycuriosity.messaging.DigestScheduler;
import com.ralmetec.dailycuriosity.messaging.FCMMessagingService;
import com.ralmetec.dailycuriosity.messaging.PushSubscriptionManager;
import com.ralmetec.dailycuriosity.model.client.DigestApi;
import com.ralmetec.dailycuriosity.model.client.TopicApi;
import com.ralmetec.dailycuriosity.notifications.NotificationAcceptActivity;
import com.ralmetec.dailycuriosity.notifications.NotificationSettingsActivity;
import com.ralmetec.dailycuriosity.preferences.NotificationPreferenceFragment;
import com.ralmetec.dailycuriosity.preferences.PreferencesActivity;
import com.ralmetec.dailycuriosity.preferences.PreferencesGeneralFragment;
import com.ralmetec.dailycuriosity.widget.WidgetProvider;
import com.ralmetec.dailycuriosity.widget.WidgetService;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * Settings, push messages, the digest reminder, the widget, web pages and analytics, run from the
 * app's start against the content server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsMessagingTest {

    /**
     * JUnit 4 builds a new test object for every test method, so this field holds the Application
     * that Robolectric made for the running test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Robolectric makes a new Application for every test, while the messaging singletons keep the
     * first Context they were given for the life of the process (as they may on a device). Each
     * test starts them afresh, as a new app process would.
     */
    @Before
    public void setUp() throws ReflectiveOperationException {
        // Running the tests with -Dlog=true sends Robolectric's Log output to stdout.
        // Boolean.getBoolean reads a system property and is false when the property is absent.
        if (Boolean.getBoolean("log")) {
            ShadowLog.stream = System.out;
        }
        // Each of these singletons keeps its instance in a private static field named "instance",
        // and nulling it drops the one held from an earlier test. If that field is renamed,
        // getDeclaredField throws NoSuchFieldException and every test fails here.
        // digestReminderRules also calls this method in the middle of a test to act out a reboot.
        for (Class<?> singleton : new Class<?>[]{PushSubscriptionManager.class, DigestScheduler.class}) {
            java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // settings
    // ---------------------------------------------------------------------------------------------

    @Test
    public void settingsShowEntriesKeepTogglesAndLogOut() {
        signUp();
        PreferencesActivity settings = openSettings(openFeed());
        String screen = AppRunner.screenText(settings);
        // Each label is matched as a substring of all text on the screen, so a label also passes
        // if it appears inside a longer string.
        for (String entry : new String[]{"Settings", "Account", "Go ad free", "Notifications", "Jump to date"}) {
            assertTrue(entry + " in\n" + screen, screen.contains(entry));
        }

        // The beta row opens a sub-screen, and the theme and listening switches are found on it.
        // clickPreference only searches the screen now shown, so without this click the next two
        // calls fail with "no … on screen".
        clickPreference(settings, "preference_beta");
        clickPreference(settings, "preference_content_theme");
        clickPreference(settings, "preference_content_listening");
        // The default for a missing key is false, so this passes only if one click stored true
        // under the same key as the row.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("preference_content_theme", false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("preference_content_listening", false));

        backToGeneralSettings(settings);
        // leaving the beta screen after a theme change restarts the app
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        shadowOf(settings).clearNextStartedActivities();

        // The server counts live sessions. The count is read just before the click so that logout
        // must end exactly one session.
        int sessions = serverStat("sessions");
        clickPreference(settings, "preference_logout");
        Intent next = startedBy(settings);
        assertEquals("com.ralmetec.dailycuriosity.auth.AuthActivity", next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromLogout", false));
        assertEquals(sessions - 1, serverStat("sessions"));
        assertEquals(null, UserManager.getInstance().getCurrentUser());

        // signed out, a push is not shown
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications left from the feed start are cleared, so the empty check below reflects
        // only this push.
        nm.cancelAll();
        push("title", "Still there?", "body", "A story");
        // Used as a fixed wait: the condition never holds, so the call idles for the whole 500 ms
        // and its result is ignored. This gives the service time to post a notification if it were
        // going to.
        idleUntil(() -> false, 500);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void accountEntryFollowsTheSession() {
        signUp();
        PreferencesActivity settings = openSettings(openFeed());
        clickPreference(settings, "preference_account");
        Intent account = startedBy(settings);
        assertEquals(InternalWebViewActivity.class.getName(), account.getComponent().getClassName());
        // The account row opens the server's user settings page inside the app's web view, with
        // display=native added to the query.
        assertEquals(AppConfig.getBaseUrl() + "/user/settings?display=native", account.getStringExtra("url"));

        // a reader without an account is asked to sign in, which first ends the anonymous session
        continueWithoutAccount();
        // The signed-up session is replaced by an anonymous one. openFeed still asserts a current
        // user, so the anonymous session loads one too.
        PreferencesActivity anonymous = openSettings(openFeed());
        int sessions = serverStat("sessions");
        clickPreference(anonymous, "preference_account");
        // getLatestDialog returns the most recently created dialog, which is the one the account
        // click just opened.
        android.app.Dialog ask = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // Clicking the button with this id both ends the anonymous session and starts the auth
        // activity, as the session count and the cleared user below confirm.
        ask.findViewById(R.id.sign_in_skip_btn).performClick();
        Intent next = startedBy(anonymous);
        assertEquals("com.ralmetec.dailycuriosity.auth.AuthActivity", next.getComponent().getClassName());
        assertEquals(sessions - 1, serverStat("sessions"));
        assertEquals(null, UserManager.getInstance().getCurrentUser());
    }

    @Test
    public void jumpToDateOpensTheFeedOfThatDay() {
        signUp();
        PreferencesActivity settings = openSettings(openFeed());
        clickPreference(settings, "preference_jump_to_date");
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        // Calendar.add moves back two days in the default time zone and crosses into the previous
        // month or year when needed.
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.add(java.util.Calendar.DAY_OF_MONTH, -2);
        // DatePicker months are zero-based, the same as Calendar.MONTH, so the values pass
        // straight through.
        picker.getDatePicker().updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        Intent next = startedBy(settings);
        assertEquals(DailyFeedActivity.class.getName(), next.getComponent().getClassName());
        // The expected extra adds one to the zero-based month and pads neither month nor day:
        // month 0, day 7 gives "…-1-7", not "…-01-07".
        assertEquals(day.get(java.util.Calendar.YEAR) + "-" + (day.get(java.util.Calendar.MONTH) + 1) + "-" + day.get(java.util.Calendar.DAY_OF_MONTH),
                next.getStringExtra("dl__digest"));
    }

    // ---------------------------------------------------------------------------------------------
    // push messages
    // ---------------------------------------------------------------------------------------------

    @Test
    public void pushMessageShowsNotificationThatOpensTheApp() {
        signUp();
        openFeed();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();

        // push takes alternating keys and values. click_action becomes the content intent's data
        // URI, ref "featured-content" must come back as "featured notification" in
        // fromNotificationRef, and notification_id is looked for later in the dismissal log.
        push("title", "A new story", "body", "Why the sky is blue", "click_action", "curiosity://topics/why-the-sky-is-blue",
                "ref", "featured-content", "notification_id", "4242", "campaign_id", "77", "campaign_name", "spring");

        // Posting happens off the test thread, so the test polls for up to ten seconds before
        // reading the first notification.
        assertTrue(idleUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 10000));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("A new story", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Why the sky is blue", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));

        // When a pending intent holds a back stack, the last intent is the activity that ends on
        // top, so that is the one checked.
        Intent open = lastIntent(n.contentIntent);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("curiosity://topics/why-the-sky-is-blue", String.valueOf(open.getData()));
        assertEquals("featured notification", open.getStringExtra("fromNotificationRef"));

        // The log is cleared so that logged() finds only the lines produced by the dismissal.
        ShadowLog.clear();
        try {
            // The system sends the delete intent when a notification is swiped away. Its effect is
            // seen only through the analytics log line, which must carry the notification_id
            // value.
            n.deleteIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        assertTrue(idleUntil(() -> logged("logEvent: notification_dismissed") != null, 5000));
        assertTrue(logged("logEvent: notification_dismissed").contains("4242"));
    }

    @Test
    public void emptyPushShowsNothingAndDoesNotCrashTheService() {
        signUp();
        openFeed();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();

        // a push with neither a notification part nor data, delivered as the messaging service gets it
        Robolectric.buildService(FCMMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(new Bundle()));
        idleUntil(() -> false, 500);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    // ---------------------------------------------------------------------------------------------
    // push opt-in and notification settings
    // ---------------------------------------------------------------------------------------------

    @Test
    public void notificationSwitchesChangeTheServersSubscriptions() {
        signUp();
        PreferencesActivity settings = openSettings(openFeed());
        openNotificationSettings(settings);

        // One click turns on content, and the server is expected to add featured with it, as the
        // next assertion checks.
        clickPreference(settings, "preference_notifications_enable");
        assertTrue(idleUntil(() -> Boolean.TRUE.equals(serverSubscriptions().get("content")), 10000));
        assertEquals(Boolean.TRUE, serverSubscriptions().get("featured"));

        // shown again, the switches follow the server
        backToGeneralSettings(settings);
        openNotificationSettings(settings);
        assertTrue(preference(settings, "preference_notifications_featured").isChecked());

        // After each toggle the test waits for a switch to be enabled again before the next click,
        // because clickPreference asserts that the row it taps is enabled.
        clickPreference(settings, "preference_notifications_featured");
        assertTrue(idleUntil(() -> Boolean.FALSE.equals(serverSubscriptions().get("featured")), 10000));
        assertTrue(idleUntil(() -> preference(settings, "preference_notifications_featured").isEnabled(), 5000));
        clickPreference(settings, "preference_notifications_featured");
        assertTrue(idleUntil(() -> Boolean.TRUE.equals(serverSubscriptions().get("featured")), 10000));
        assertTrue(idleUntil(() -> preference(settings, "preference_notifications_enable").isEnabled(), 5000));

        // Turning notifications off opts content out on the server, and the following switch is
        // expected to end unchecked as well.
        clickPreference(settings, "preference_notifications_enable");
        assertTrue(idleUntil(() -> Boolean.FALSE.equals(serverSubscriptions().get("content")), 10000));
        assertTrue(idleUntil(() -> !preference(settings, "preference_notifications_following").isChecked(), 5000));
    }

    @Test
    public void aTokenTheServerDidNotGetIsRegisteredAtItsNextCheck() {
        signUp();
        PreferencesActivity settings = openSettings(openFeed());
        openNotificationSettings(settings);
        // offline, turning notifications on cannot reach the server; the switches are free again
        AppRunner.goOffline();
        try {
            clickPreference(settings, "preference_notifications_enable");
            assertTrue(idleUntil(() -> preference(settings, "preference_notifications_enable").isEnabled(), 10000));
        } finally {
            AppRunner.goOnline();
        }
        // An empty map means the server holds no subscription for this user. serverSubscriptions
        // also returns an empty map when the request gives no answer.
        assertTrue(serverSubscriptions().isEmpty());

        // the server's check command sends the token it never got
        push("__curiosityCmd", "check");
        assertTrue(idleUntil(() -> serverSubscriptions().containsKey("content"), 10000));
    }

    @Test
    public void featuredTurnedOnOnASecondDeviceIsSubscribed() {
        signUp();
        // the reader's first device has its subscriptions, with featured turned off there
        java.util.HashMap<String, Object> firstDevice = new java.util.HashMap<>();
        firstDevice.put("token", "first-device");
        firstDevice.put("sub_type", "content");
        CuriosityClient.SubscriptionResponse registered = AppRunner.answer(done -> CuriosityClient.getApiV2Service().subscribeToPush(firstDevice, done));
        for (com.google.gson.JsonElement sub : registered.result) {
            if ("featured".equals(sub.getAsJsonObject().get("sub_type").getAsString())) {
                // The type argument is written out because answer is generic and its result is not
                // assigned here.
                AppRunner.<CuriosityClient.SubscriptionsResponse>answer(done -> CuriosityClient.getApiV2Service().optOutOfPushById(sub.getAsJsonObject().get("id").getAsString(), done));
            }
        }
        assertEquals(Boolean.FALSE, serverSubscriptions().get("featured"));

        // on this device, which has no subscription of its own yet, the reader turns featured on
        PreferencesActivity settings = openSettings(openFeed());
        openNotificationSettings(settings);
        // The test waits until this device has loaded the account's subscriptions, so the featured
        // click starts from the server's current state.
        assertTrue(idleUntil(() -> PushSubscriptionManager.getInstance(app).hasSubscriptions(), 10000));
        clickPreference(settings, "preference_notifications_featured");
        assertTrue(idleUntil(() -> Boolean.TRUE.equals(serverSubscriptions().get("featured")), 10000));
    }

    @Test
    public void turningNotificationsOnKeepsTheDailyDigestSwitchOn() {
        signUp();
        PreferencesActivity settings = openSettings(openFeed());
        openNotificationSettings(settings);
        // The digest switch is turned on first, so that the later enable click must leave it
        // checked rather than reset it.
        clickPreference(settings, "preference_notifications_digests");
        assertTrue(idleUntil(() -> preference(settings, "preference_notifications_enable").isEnabled(), 5000));

        clickPreference(settings, "preference_notifications_enable");
        assertTrue(idleUntil(() -> Boolean.TRUE.equals(serverSubscriptions().get("content")), 10000));
        assertTrue(idleUntil(() -> preference(settings, "preference_notifications_enable").isEnabled(), 5000));
        assertTrue(preference(settings, "preference_notifications_digests").isChecked());
        assertTrue(DigestScheduler.getInstance(app).isDigestEnabled());
    }

    @Test
    public void optInFromTheFirstRunPromptSubscribesAndTurnsTheDigestOn() {
        signUp();
        DailyFeedActivity feed = openFeed();
        // once the subscriptions are known, the feed asks about notifications
        Intent ask = startedBy(feed);
        assertEquals(com.ralmetec.dailycuriosity.notifications.NotificationPermissionActivity.class.getName(), ask.getComponent().getClassName());
        // Robolectric records started activities without running them, so the prompt is launched
        // by hand from the intent the feed started.
        Activity prompt = AppRunner.launch(com.ralmetec.dailycuriosity.notifications.NotificationPermissionActivity.class, ask);
        prompt.findViewById(R.id.btn_notifications_yes).performClick();
        assertTrue(idleUntil(() -> Boolean.TRUE.equals(serverSubscriptions().get("content")), 10000));

        Intent accept = startedBy(prompt);
        assertEquals(NotificationAcceptActivity.class.getName(), accept.getComponent().getClassName());
        NotificationAcceptActivity chosen = AppRunner.launch(NotificationAcceptActivity.class, accept);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("preference_notifications_digests", false));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Exactly one alarm is scheduled, and it belongs to the digest reminder that the accept
        // screen turned on.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        chosen.findViewById(R.id.btn_notifications_save).performClick();
        assertTrue(chosen.isFinishing());
    }

    // ---------------------------------------------------------------------------------------------
    // the daily digest reminder
    // ---------------------------------------------------------------------------------------------

    @Test
    public void digestSwitchSchedulesTheReminderThatShowsTodaysDigest() {
        signUp();
        PreferencesActivity settings = openSettings(openFeed());
        openNotificationSettings(settings);
        clickPreference(settings, "preference_notifications_digests");

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The only scheduled alarm is the daily reminder.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The alarm repeats once a day and wakes the device. Its hour is 8 and its time is still
        // ahead, so once 8 o'clock today has passed, the first run falls on the next day.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        java.util.Calendar at = java.util.Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(8, at.get(java.util.Calendar.HOUR_OF_DAY));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // fireAlarm sends the alarm's pending intent. When online, the notification names the
        // first topic of today's digest, and its link carries the digest's ISO date and the
        // topic's slug.
        shadowOf(alarms).fireAlarm(alarm);
        assertTrue(idleUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 10000));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        DigestApi today = todaysDigest();
        TopicApi first = (TopicApi) today.getContentItemAtPosition(0).content;
        assertEquals("Your daily digest is ready", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(first.title, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        Intent open = lastIntent(n.contentIntent);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("curiosity://digests/" + today.isoDate + "/topics/" + first.slug, String.valueOf(open.getData()));
    }

    // ---------------------------------------------------------------------------------------------
    // the server's remote commands
    // ---------------------------------------------------------------------------------------------

    @Test
    public void pushCommandsChangeTheSubscriptionsAndShowNothing() {
        signUp();
        openFeed();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();

        // "check" registers this device's token: the server subscribes it
        push("__curiosityCmd", "check");
        assertTrue(idleUntil(() -> Boolean.TRUE.equals(serverSubscriptions().get("content")), 10000));
        // the token is kept and the app has the subscriptions before the next command
        assertTrue(idleUntil(() -> !PushSubscriptionManager.getInstance(app).needsTokenUpdate()
                && PushSubscriptionManager.getInstance(app).isContentEnabled(), 10000));
        // a second "check" keeps them
        push("__curiosityCmd", "check");
        assertTrue(idleUntil(() -> PushSubscriptionManager.getInstance(app).isContentEnabled(), 10000));
        // "unsub" opts the content subscription out
        push("__curiosityCmd", "unsub");
        assertTrue(idleUntil(() -> Boolean.FALSE.equals(serverSubscriptions().get("content")), 10000));
        assertTrue(idleUntil(() -> !PushSubscriptionManager.getInstance(app).isContentEnabled(), 5000));
        // "clear" forgets the subscriptions and the token, so the next "check" registers it again
        push("__curiosityCmd", "clear");
        // After "clear" the app wants to send its token again and holds no subscriptions, so the
        // following check must register anew.
        assertTrue(idleUntil(() -> PushSubscriptionManager.getInstance(app).needsTokenUpdate(), 10000));
        assertFalse(PushSubscriptionManager.getInstance(app).hasSubscriptions());
        push("__curiosityCmd", "check");
        assertTrue(idleUntil(() -> Boolean.TRUE.equals(serverSubscriptions().get("content")), 10000));

        // None of the commands may post a notification; the check runs after all five.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void digestReminderRules() throws ReflectiveOperationException {
        signUp();
        PreferencesActivity settings = openSettings(openFeed());
        // a reader with notifications on
        openNotificationSettings(settings);
        clickPreference(settings, "preference_notifications_enable");
        assertTrue(idleUntil(() -> Boolean.TRUE.equals(serverSubscriptions().get("content")), 10000));
        backToGeneralSettings(settings);
        openNotificationSettings(settings);
        clickPreference(settings, "preference_notifications_digests");
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // the schedule screen moves the reminder to the hour picked on its dial
        clickPreference(settings, "preference_notifications_schedule");
        Intent next = startedBy(settings);
        NotificationSettingsActivity schedule = AppRunner.launch(NotificationSettingsActivity.class, next);
        android.widget.SeekBar dial = schedule.findViewById(R.id.btn_notifications_time);
        TextView hours = schedule.findViewById(R.id.lbl_notifications_hours);
        assertEquals("8", hours.getText().toString());
        // Each right-arrow press moves the dial one step. Up to ten presses are made until the
        // label reads 9, so the test does not depend on the dial's step size.
        for (int i = 0; i < 10 && !hours.getText().toString().equals("9"); i++) {
            dial.onKeyDown(android.view.KeyEvent.KEYCODE_DPAD_RIGHT, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        assertEquals("9", hours.getText().toString());
        assertEquals("AM", ((TextView) schedule.findViewById(R.id.lbl_notifications_meridian)).getText().toString());
        // This fixed one-second wait gives the new hour time to reach the alarm.
        idleUntil(() -> false, 1000);
        // Exactly one alarm remains, so changing the hour replaced the reminder rather than adding
        // a second one.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        java.util.Calendar at = java.util.Calendar.getInstance();
        at.setTimeInMillis(shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(9, at.get(java.util.Calendar.HOUR_OF_DAY));

        // a reboot drops the alarm and the app's memory; the boot receiver sets the reminder again
        alarms.cancel(shadowOf(alarms).peekNextScheduledAlarm().operation);
        setUp();
        // The receiver is called directly with a boot-completed intent instead of through a
        // broadcast.
        new com.ralmetec.dailycuriosity.messaging.MessagingBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        at.setTimeInMillis(shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(9, at.get(java.util.Calendar.HOUR_OF_DAY));

        // offline, the reminder is a plain one
        org.robolectric.shadows.ShadowConnectivityManager connectivity =
                shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // The current network info is saved so the finally block can restore it. A null active
        // network makes the app see no connection.
        android.net.NetworkInfo online = ((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        connectivity.setActiveNetworkInfo(null);
        try {
            nm.cancelAll();
            shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
            assertTrue(idleUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 5000));
            // With no network, the text is the fixed string resource instead of a topic title.
            assertEquals(app.getString(R.string.daily_digest_notification_text),
                    String.valueOf(shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
        } finally {
            connectivity.setActiveNetworkInfo(online);
        }

        // switched off, the alarm is gone, and one already under way shows nothing
        PendingIntent underWay = shadowOf(alarms).peekNextScheduledAlarm().operation;
        clickPreference(settings, "preference_notifications_digests");
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        nm.cancelAll();
        try {
            underWay.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        idleUntil(() -> false, 500);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    // ---------------------------------------------------------------------------------------------
    // the home-screen widget
    // ---------------------------------------------------------------------------------------------

    @Test
    public void widgetShowsTodaysDigestAndOpensATopic() {
        signUp();
        openFeed();
        android.appwidget.AppWidgetManager widgets = android.appwidget.AppWidgetManager.getInstance(app);
        // The shadow creates a widget for the provider with this layout and returns its id.
        int widgetId = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget_layout);
        // the launcher tells the widget its size
        android.os.Bundle size = new android.os.Bundle();
        // These are the sizes a launcher reports in dp, passed in through the options update.
        size.putInt(android.appwidget.AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        size.putInt(android.appwidget.AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 320);
        size.putInt(android.appwidget.AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180);
        size.putInt(android.appwidget.AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 250);
        widgets.updateAppWidgetOptions(widgetId, size);

        android.widget.RemoteViewsService.RemoteViewsFactory factory = bindWidgetAdapter(widgetId);
        factory.onCreate();
        DigestApi today = todaysDigest();
        // The factory loads on another thread. Its count must reach the number of items in today's
        // digest as served by the v3 API.
        assertTrue(idleUntil(() -> factory.getCount() == today.getContentItems().size(), 10000));

        ViewGroup host = new android.widget.FrameLayout(app);
        // apply inflates the RemoteViews into real views under a throwaway parent, so the test can
        // check that both images were given a drawable.
        View item = factory.getViewAt(0).apply(app, host);
        assertNotNull(((android.widget.ImageView) item.findViewById(R.id.widget_headline)).getDrawable());
        assertNotNull(((android.widget.ImageView) item.findViewById(R.id.widget_topic_image)).getDrawable());

        // a tap on the image sends the item's fill-in intent through the widget's template
        assertEquals("com.ralmetec.dailycuriosity.widget.NAVIGATE_NEXT",
                fillInIntent(factory.getViewAt(0), R.id.btn_widget_next).getStringExtra("com.ralmetec.dailycuriosity.widget.STRING"));
        Intent fillIn = fillInIntent(factory.getViewAt(0), R.id.widget_topic_image);
        // With flags 0, fillIn merges the extras and sets action and data only where the template
        // has none. The component stays WidgetProvider, as when a launcher merges a tapped item
        // into the widget's template.
        Intent tap = new Intent(app, WidgetProvider.class).putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        tap.fillIn(fillIn, 0);
        app.sendBroadcast(tap);
        AtomicReference<Intent> opened = new AtomicReference<>();
        // MainActivity may start on a later loop pass. updateAndGet keeps the first intent seen,
        // because getNextStartedActivity removes it from the queue and a later poll would return
        // null.
        assertTrue(idleUntil(() -> opened.updateAndGet(i -> i != null ? i : shadowOf(app).getNextStartedActivity()) != null, 5000));
        TopicApi first = (TopicApi) today.getContentItemAtPosition(0).content;
        assertEquals(MainActivity.class.getName(), opened.get().getComponent().getClassName());
        // The widget links to the topic by its id, while the digest reminder uses the slug.
        assertEquals("curiosity://topics/" + first.getId(), String.valueOf(opened.get().getData()));
    }

    @Test
    public void aWidgetMadeOfflineShowsTheDigestOnceTheNetworkIsBack() {
        signUp();
        openFeed();
        android.appwidget.AppWidgetManager widgets = android.appwidget.AppWidgetManager.getInstance(app);
        int widgetId = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget_layout);
        android.widget.RemoteViewsService.RemoteViewsFactory factory = bindWidgetAdapter(widgetId);
        AppRunner.goOffline();
        try {
            // the launcher binds the adapter while there is no network: nothing to show yet
            factory.onCreate();
            // The test calls onDataSetChanged itself, as the launcher does after binding, while
            // the network is off.
            factory.onDataSetChanged();
            idleUntil(() -> false, 1000);
            // After a second of idling with no network, the factory still has no items.
            assertEquals(0, factory.getCount());
        } finally {
            AppRunner.goOnline();
        }
        // back online, the widget's next update marks its data changed and the launcher asks again
        factory.onDataSetChanged();
        DigestApi today = todaysDigest();
        assertTrue(idleUntil(() -> factory.getCount() == today.getContentItems().size(), 10000));
    }

    // ---------------------------------------------------------------------------------------------
    // in-app web pages and outside links
    // ---------------------------------------------------------------------------------------------

    @Test
    public void webPagesCarryTheSessionAndLinksOpenOutside() {
        signUp();
        PreferencesActivity settings = openSettings(openFeed());

        clickPreference(settings, "preference_more");
        Intent more = startedBy(settings);
        assertEquals(InternalWebViewActivity.class.getName(), more.getComponent().getClassName());
        InternalWebViewActivity page = AppRunner.launch(InternalWebViewActivity.class, more);
        android.webkit.WebView web = page.findViewById(R.id.internal_webview);
        // The in-app page loads the base URL with display=app added.
        assertEquals(AppConfig.getBaseUrl() + "?display=app", shadowOf(web).getLastLoadedUrl());
        String cookies = android.webkit.CookieManager.getInstance().getCookie(AppConfig.getBaseUrl());
        // The server's session cookie, dc_session, must be in the web view's cookie store for the
        // base URL, so the page is opened with the same session as the app.
        assertNotNull(cookies);
        assertTrue(cookies, cookies.contains("dc_session="));

        clickPreference(settings, "preference_terms");
        Intent terms = startedBy(settings);
        // The terms row hands the URL to an outside app with ACTION_VIEW instead of the in-app web
        // view.
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals(AppConfig.getBaseUrl() + "/terms", String.valueOf(terms.getData()));
    }

    // ---------------------------------------------------------------------------------------------
    // analytics
    // ---------------------------------------------------------------------------------------------

    @Test
    public void analyticsEventsAreUploadedWhenTheAppGoesToTheBackground() {
        // The count is read before sign-up, so events from sign-up and the feed start count too.
        // The test only needs the total to grow.
        int before = AppRunner.server().getEventCount();
        signUp();
        // a tracked action: the Discover tab
        tab(openFeed(), "Discover").performClick();
        // TRIM_MEMORY_UI_HIDDEN is the level the system sends when the app's UI leaves the screen,
        // and it must trigger an upload.
        app.onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertTrue(idleUntil(() -> AppRunner.server().getEventCount() > before, 10000));
    }

    @Test
    public void undeliveredEventsAreKeptAndTheFailureIsReported() {
        signUp();
        DailyFeedActivity feed = openFeed();
        int reports = AppRunner.server().getErrorReportCount();
        // The current server setting is saved so the finally block can put it back.
        String server = System.getProperty(AppConfig.SERVER_PROPERTY);
        ShadowLog.clear();
        try {
            // the events intake cannot be reached
            System.setProperty(AppConfig.SERVER_PROPERTY, "http://localhost:1");
            AppConfig.useDevConfig();
            tab(feed, "Discover").performClick();
            app.onLowMemory();
            // The test polls the log for the failure line, because the upload fails on another
            // thread.
            assertTrue(idleUntil(() -> logged("Delivery failed") != null, 10000));
        } finally {
            System.setProperty(AppConfig.SERVER_PROPERTY, server);
            AppConfig.useDevConfig();
        }
        // Once restored, a second low-memory call must deliver the events that were kept. The
        // server must also have received exactly one error report for the failed delivery.
        int events = AppRunner.server().getEventCount();
        app.onLowMemory();
        assertTrue(idleUntil(() -> AppRunner.server().getEventCount() > events, 10000));
        assertTrue(idleUntil(() -> AppRunner.server().getErrorReportCount() == reports + 1, 5000));
    }

    // ---------------------------------------------------------------------------------------------
    // helpers
    // ---------------------------------------------------------------------------------------------

    /** A new account on the server, registered through the app's own client (its cookie is the session). */
    private void signUp() {
        // AppRunner reports the outcome in a success flag, and any failure stops the test at once.
        assertTrue(AppRunner.signUp("mail.example").success);
    }

    /** An anonymous session, started through the app's client as the sign-in screen's "skip" does. */
    private void continueWithoutAccount() {
        assertTrue(AppRunner.skipLogin(com.ralmetec.dailycuriosity.simpleflake.SimpleflakeNative.generateSimpleflakeId()).success);
    }

    /** Starts the app as the launcher does; with a session it loads the user and opens the daily feed. */
    private DailyFeedActivity openFeed() {
        // follow gets ten seconds to reach the activity that MainActivity hands off to. Anything
        // but the feed fails, with that activity's toString as the message.
        Activity main = AppRunner.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        Activity feed = AppRunner.follow(main, 10000);
        assertTrue(String.valueOf(feed), feed instanceof DailyFeedActivity);
        assertNotNull(UserManager.getInstance().getCurrentUser());
        return (DailyFeedActivity) feed;
    }

    /** Settings → Notifications; the switches are ready once the subscriptions are known. */
    private void openNotificationSettings(PreferencesActivity settings) {
        clickPreference(settings, "preference_notifications");
        // The fragment in content must be NotificationPreferenceFragment with an enabled root
        // view, and that enabled view is taken as the sign that the subscriptions are known.
        assertTrue(idleUntil(() -> settings.getFragmentManager().findFragmentById(android.R.id.content)
                instanceof NotificationPreferenceFragment
                && settings.getFragmentManager().findFragmentById(android.R.id.content).getView().isEnabled(), 10000));
    }

    /** Back from a settings sub-screen shows the general screen again. */
    private static void backToGeneralSettings(PreferencesActivity settings) {
        settings.onBackPressed();
        assertTrue(idleUntil(() -> settings.getFragmentManager().findFragmentById(android.R.id.content)
                instanceof PreferencesGeneralFragment, 5000));
    }

    /**
     * Reads a switch from whichever PreferenceFragment is shown. A key that names a row of another
     * kind throws ClassCastException, and an absent key gives null.
     */
    private static android.preference.TwoStatePreference preference(Activity activity, String key) {
        android.preference.PreferenceFragment shown = (android.preference.PreferenceFragment)
                activity.getFragmentManager().findFragmentById(android.R.id.content);
        return (android.preference.TwoStatePreference) shown.findPreference(key);
    }

    /** Delivers a data message through the Firebase messaging stand-in, as the server's push would arrive. */
    private void push(String... data) {
        // Every pair becomes one string extra; push("__curiosityCmd", "check") sets one extra. An
        // odd number of arguments throws ArrayIndexOutOfBoundsException on the last key.
        Intent push = new Intent(app, FCMMessagingService.class);
        for (int i = 0; i < data.length; i += 2) {
            push.putExtra(data[i], data[i + 1]);
        }
        // startCommand(0, 1) runs onStartCommand with no flags and start id 1 on a fresh service
        // instance.
        Robolectric.buildService(FCMMessagingService.class, push).create().startCommand(0, 1);
    }

    /** The signed-in user's push subscriptions on the server: sub_type → enabled. */
    private static java.util.Map<String, Boolean> serverSubscriptions() {
        // A null answer is mapped to an empty map, so callers that compare against Boolean.TRUE or
        // Boolean.FALSE find no value instead of failing. If a sub_type appears twice, the later
        // entry wins.
        CuriosityClient.SubscriptionsResponse got = AppRunner.answer(done -> CuriosityClient.getApiV2Service().getPushSubscriptions(done));
        java.util.Map<String, Boolean> out = new java.util.HashMap<>();
        if (got != null) {
            for (JsonObject sub : got.subscriptions) {
                out.put(sub.get("sub_type").getAsString(), sub.get("enabled").getAsBoolean());
            }
        }
        return out;
    }

    /** The launcher binds the widget's adapter service and takes its factory. */
    private android.widget.RemoteViewsService.RemoteViewsFactory bindWidgetAdapter(int widgetId) {
        // The widget id goes in as an extra, as a launcher's adapter intent carries it. The
        // factory is taken straight from onGetViewFactory with no binding.
        Intent adapter = new Intent(app, WidgetService.class).putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildService(WidgetService.class, adapter).create().get().onGetViewFactory(adapter);
    }

    private static DigestApi todaysDigest() {
        // Today is formatted with the app's own default date format and requested with the ref
        // "app_local_notification" through the v3 client.
        String today = com.ralmetec.dailycuriosity.util.DateUtils.getDefaultDateFormat().format(
                com.ralmetec.dailycuriosity.util.DateUtils.getToday());
        return AppRunner.call(done -> CuriosityClient.getApiV3Service().getTopicDigest(today, "app_local_notification", done));
    }

    /**
     * The fill-in intent a collection item sets on one of its views. A launcher merges it into the
     * widget's template when the view is tapped; it is read from the RemoteViews' actions, which
     * only a launcher's collection host applies as click handlers.
     */
    private static Intent fillInIntent(android.widget.RemoteViews views, int viewId) {
        try {
            // mActions is the private list of actions inside RemoteViews. A click action holds
            // mViewId and an mResponse object whose mFillIntent is the fill-in. If any of these
            // names is missing, the reflective lookup ends in an AssertionError or a null.
            java.lang.reflect.Field actions = android.widget.RemoteViews.class.getDeclaredField("mActions");
            actions.setAccessible(true);
            for (Object action : (List<?>) actions.get(views)) {
                Class<?> type = action.getClass();
                java.lang.reflect.Field id = findField(type, "mViewId");
                java.lang.reflect.Field response = findField(type, "mResponse");
                // Actions lacking either field are skipped, and the first one matching viewId
                // wins. When none matches, the method returns null.
                if (id != null && response != null && id.getInt(action) == viewId) {
                    Object remoteResponse = response.get(action);
                    java.lang.reflect.Field fill = findField(remoteResponse.getClass(), "mFillIntent");
                    return (Intent) fill.get(remoteResponse);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return null;
    }

    private static java.lang.reflect.Field findField(Class<?> type, String name) {
        // The search walks up the class chain because the field may be declared in a superclass of
        // the action's class, and it returns null once Object has no such field either.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }

    private static Intent lastIntent(PendingIntent pending) {
        // An empty saved-intent array would throw ArrayIndexOutOfBoundsException. One intent
        // returns that same intent.
        Intent[] all = shadowOf(pending).getSavedIntents();
        return all[all.length - 1];
    }

    /** Bottom navigation tab 3 ("Profile") opens the settings. */
    private PreferencesActivity openSettings(DailyFeedActivity feed) {
        View profile = tab(feed, "Profile");
        // The queue is cleared so startedBy sees the intent from the Profile tap rather than one
        // queued earlier, such as the feed's notification prompt.
        shadowOf(feed).clearNextStartedActivities();
        profile.performClick();
        Intent next = startedBy(feed);
        assertEquals(PreferencesActivity.class.getName(), next.getComponent().getClassName());
        PreferencesActivity settings = AppRunner.launch(PreferencesActivity.class, next);
        // This short fixed wait lets the first settings fragment attach before rows are looked up.
        idleUntil(() -> false, 200);
        return settings;
    }

    /** Clicks the settings row with this key in the list on screen, as a tap on it does. */
    private void clickPreference(Activity activity, String key) {
        // the shown settings screen is the fragment in the activity's content
        ListView list = activity.getFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // The search goes through the adapter rather than the child views, so the key is matched
        // against every row in the list.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // Disabled rows fail here instead of being clicked, which is why the tests wait
                // for isEnabled after each server round trip.
                assertTrue(key + " enabled", ((Preference) item).isEnabled());
                // Subtracting the first visible position turns the adapter position into the child
                // index that getChildAt expects.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, adapter.getItemId(i));
                idleUntil(() -> false, 200);
                return;
            }
        }
        throw new AssertionError("no " + key + " on screen");
    }

    private static String logged(String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Entries are checked in log order and the first message containing part is returned.
            // Entries with no message are skipped.
            if (item.msg != null && item.msg.contains(part)) {
                return item.msg;
            }
        }
        return null;
    }

    /** A counter from the server stand-in's /__stats page. */
    private static int serverStat(String key) {
        // The counters come from a JSON object, and a key that is absent makes get return null, so
        // the call fails with NullPointerException.
        return AppRunner.serverGet("/__stats").get(key).getAsInt();
    }
}
