package com.ralmetec.dailycuriosity;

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
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralmetec.dailycuriosity.messaging.DigestScheduler;
import com.ralmetec.dailycuriosity.messaging.FCMMessagingService;
import com.ralmetec.dailycuriosity.messaging.PushSubscriptionManager;
import com.ralmetec.dailycuriosity.model.client.DigestApi;
import com.ralmetec.dailycuriosity.model.client.TopicApi;
import com.ralmetec.dailycuriosity.preferences.NotificationPreferenceFragment;
import com.ralmetec.dailycuriosity.preferences.PreferencesActivity;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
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

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Settings, push messages, the digest reminder, the widget, web pages and analytics (issue 10:
 * jobs J15-J18, J20, J21, J24), run from the app's start against the content server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsMessagingTest {

    private static final AtomicInteger ACCOUNTS = new AtomicInteger();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Robolectric makes a new Application for every test, while the messaging singletons keep the
     * first Context they were given for the life of the process (as they may on a device). Each
     * test starts them afresh, as a new app process would.
     */
    @Before
    public void setUp() throws ReflectiveOperationException {
        if (Boolean.getBoolean("log")) {
            ShadowLog.stream = System.out;
        }
        for (Class<?> singleton : new Class<?>[]{PushSubscriptionManager.class, DigestScheduler.class}) {
            java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // J20: settings
    // ---------------------------------------------------------------------------------------------

    @Test
    public void settingsShowEntriesKeepTogglesAndLogOut() {
        String user = signUp();
        PreferencesActivity settings = openSettings(openFeed());
        String screen = AppRunner.screenText(settings);
        for (String entry : new String[]{"Settings", "Account", "Go ad free", "Notifications", "Jump to date"}) {
            assertTrue(entry + " in\n" + screen, screen.contains(entry));
        }

        clickPreference(settings, "preference_beta");
        clickPreference(settings, "preference_content_theme");
        clickPreference(settings, "preference_content_listening");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("preference_content_theme", false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("preference_content_listening", false));

        settings.onBackPressed();
        waitFor(() -> false, 200);
        // leaving the beta screen after a theme change restarts the app
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertNotNull(restart);
        shadowOf(settings).clearNextStartedActivities();

        int sessions = serverStat("sessions");
        clickPreference(settings, "preference_logout");
        Intent next = nextStarted(settings, 10000);
        assertEquals("com.ralmetec.dailycuriosity.auth.AuthActivity", next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromLogout", false));
        assertEquals(sessions - 1, serverStat("sessions"));
        assertEquals(null, UserManager.getInstance().getCurrentUser());
    }

    // ---------------------------------------------------------------------------------------------
    // J15: push messages
    // ---------------------------------------------------------------------------------------------

    @Test
    public void pushMessageShowsNotificationThatOpensTheApp() {
        signUp();
        openFeed();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();

        push("title", "A new story", "body", "Why the sky is blue", "click_action", "curiosity://topics/why-the-sky-is-blue",
                "ref", "featured-content", "notification_id", "4242", "campaign_id", "77", "campaign_name", "spring");

        assertTrue(waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 10000));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("A new story", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Why the sky is blue", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));

        Intent open = lastIntent(n.contentIntent);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("curiosity://topics/why-the-sky-is-blue", String.valueOf(open.getData()));
        assertEquals("featured notification", open.getStringExtra("fromNotificationRef"));

        ShadowLog.clear();
        try {
            n.deleteIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        assertTrue(waitFor(() -> logged("logEvent: notification_dismissed") != null, 5000));
        assertTrue(logged("logEvent: notification_dismissed").contains("4242"));
    }


    // ---------------------------------------------------------------------------------------------
    // J16: push opt-in and notification settings
    // ---------------------------------------------------------------------------------------------

    @Test
    public void notificationSwitchesChangeTheServersSubscriptions() {
        signUp();
        PreferencesActivity settings = openSettings(openFeed());
        openNotificationSettings(settings);

        clickPreference(settings, "preference_notifications_enable");
        assertTrue(waitFor(() -> Boolean.TRUE.equals(serverSubscriptions().get("content")), 10000));
        assertEquals(Boolean.TRUE, serverSubscriptions().get("featured"));

        // shown again, the switches follow the server
        settings.onBackPressed();
        openNotificationSettings(settings);
        assertTrue(preference(settings, "preference_notifications_featured").isChecked());

        clickPreference(settings, "preference_notifications_featured");
        assertTrue(waitFor(() -> Boolean.FALSE.equals(serverSubscriptions().get("featured")), 10000));
        waitFor(() -> preference(settings, "preference_notifications_featured").isEnabled(), 5000);
        clickPreference(settings, "preference_notifications_featured");
        assertTrue(waitFor(() -> Boolean.TRUE.equals(serverSubscriptions().get("featured")), 10000));
        waitFor(() -> preference(settings, "preference_notifications_enable").isEnabled(), 5000);

        clickPreference(settings, "preference_notifications_enable");
        assertTrue(waitFor(() -> Boolean.FALSE.equals(serverSubscriptions().get("content")), 10000));
        assertTrue(waitFor(() -> !preference(settings, "preference_notifications_following").isChecked(), 5000));
    }

    // ---------------------------------------------------------------------------------------------
    // J17: the daily digest reminder
    // ---------------------------------------------------------------------------------------------

    @Test
    public void digestSwitchSchedulesTheReminderThatShowsTodaysDigest() {
        signUp();
        PreferencesActivity settings = openSettings(openFeed());
        openNotificationSettings(settings);
        clickPreference(settings, "preference_notifications_digests");

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        java.util.Calendar at = java.util.Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(8, at.get(java.util.Calendar.HOUR_OF_DAY));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(alarms).fireAlarm(alarm);
        assertTrue(waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 10000));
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
    // J15 rules: the server's remote commands
    // ---------------------------------------------------------------------------------------------

    @Test
    public void pushCommandsChangeTheSubscriptionsAndShowNothing() {
        signUp();
        openFeed();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();

        // "check" registers this device's token: the server subscribes it
        push("__curiosityCmd", "check");
        assertTrue(waitFor(() -> Boolean.TRUE.equals(serverSubscriptions().get("content")), 10000));
        // a second "check" only loads the subscriptions
        push("__curiosityCmd", "check");
        assertTrue(waitFor(() -> PushSubscriptionManager.getInstance(app).isContentEnabled(), 10000));
        // "unsub" opts the content subscription out
        push("__curiosityCmd", "unsub");
        assertTrue(waitFor(() -> Boolean.FALSE.equals(serverSubscriptions().get("content")), 10000));
        // "clear" forgets the token, so the next "check" registers it again
        push("__curiosityCmd", "clear");
        assertTrue(waitFor(() -> !PushSubscriptionManager.getInstance(app).hasSubscriptions(), 10000));
        push("__curiosityCmd", "check");
        assertTrue(waitFor(() -> Boolean.TRUE.equals(serverSubscriptions().get("content")), 10000));

        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    // ---------------------------------------------------------------------------------------------
    // helpers
    // ---------------------------------------------------------------------------------------------

    /** A new account on the server, registered through the app's own client (its cookie is the session). */
    private String signUp() {
        String name = "reader" + ACCOUNTS.incrementAndGet() + "x" + (System.nanoTime() % 100000);
        AtomicReference<Object> done = new AtomicReference<>();
        CuriosityClient.getAuthService().register(name, name + "@mail.example", "secret123", new Callback<CuriosityClient.AuthResponse>() {
            @Override
            public void success(CuriosityClient.AuthResponse r, Response raw) {
                done.set(r.success);
            }

            @Override
            public void failure(RetrofitError e) {
                done.set(e);
            }
        });
        assertTrue(waitFor(() -> done.get() != null, 10000));
        assertEquals(Boolean.TRUE, done.get());
        return name;
    }

    /** Starts the app as the launcher does; with a session it loads the user and opens the daily feed. */
    private DailyFeedActivity openFeed() {
        Activity main = AppRunner.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        Activity feed = AppRunner.follow(main, 10000);
        assertTrue(String.valueOf(feed), feed instanceof DailyFeedActivity);
        assertNotNull(UserManager.getInstance().getCurrentUser());
        return (DailyFeedActivity) feed;
    }

    /** Settings → Notifications; the switches are ready once the subscriptions are known. */
    private void openNotificationSettings(PreferencesActivity settings) {
        clickPreference(settings, "preference_notifications");
        assertTrue(waitFor(() -> settings.getFragmentManager().findFragmentById(android.R.id.content)
                instanceof NotificationPreferenceFragment
                && settings.getFragmentManager().findFragmentById(android.R.id.content).getView().isEnabled(), 10000));
    }

    private static android.preference.TwoStatePreference preference(Activity activity, String key) {
        android.preference.PreferenceFragment shown = (android.preference.PreferenceFragment)
                activity.getFragmentManager().findFragmentById(android.R.id.content);
        return (android.preference.TwoStatePreference) shown.findPreference(key);
    }

    /** Delivers a data message through the Firebase messaging stand-in, as the server's push would arrive. */
    private void push(String... data) {
        Intent push = new Intent(app, FCMMessagingService.class);
        for (int i = 0; i < data.length; i += 2) {
            push.putExtra(data[i], data[i + 1]);
        }
        Robolectric.buildService(FCMMessagingService.class, push).create().startCommand(0, 1);
    }

    /** The signed-in user's push subscriptions on the server: sub_type → enabled. */
    private static java.util.Map<String, Boolean> serverSubscriptions() {
        AtomicReference<Object> got = new AtomicReference<>();
        CuriosityClient.getApiV2Service().getPushSubscriptions(new Callback<CuriosityClient.SubscriptionsResponse>() {
            @Override
            public void success(CuriosityClient.SubscriptionsResponse r, Response raw) {
                got.set(r);
            }

            @Override
            public void failure(RetrofitError e) {
                got.set(e);
            }
        });
        assertTrue(AppRunner.idleUntil(() -> got.get() != null, 10000));
        java.util.Map<String, Boolean> out = new java.util.HashMap<>();
        if (got.get() instanceof CuriosityClient.SubscriptionsResponse) {
            for (JsonObject sub : ((CuriosityClient.SubscriptionsResponse) got.get()).subscriptions) {
                out.put(sub.get("sub_type").getAsString(), sub.get("enabled").getAsBoolean());
            }
        }
        return out;
    }

    private static DigestApi todaysDigest() {
        AtomicReference<DigestApi> got = new AtomicReference<>();
        String today = com.ralmetec.dailycuriosity.util.DateUtils.getDefaultDateFormat().format(
                com.ralmetec.dailycuriosity.util.DateUtils.getToday());
        CuriosityClient.getApiV3Service().getTopicDigest(today, "app_local_notification", new Callback<DigestApi>() {
            @Override
            public void success(DigestApi d, Response raw) {
                got.set(d);
            }

            @Override
            public void failure(RetrofitError e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(AppRunner.idleUntil(() -> got.get() != null, 10000));
        return got.get();
    }

    private static Intent lastIntent(PendingIntent pending) {
        Intent[] all = shadowOf(pending).getSavedIntents();
        return all[all.length - 1];
    }

    /** Bottom navigation tab 3 ("Profile") opens the settings. */
    private PreferencesActivity openSettings(DailyFeedActivity feed) {
        // the tabs fill the bar's second child once the day's feed has loaded
        ViewGroup nav = (ViewGroup) ((ViewGroup) feed.findViewById(R.id.bottom_navigation_layout)).getChildAt(1);
        AtomicReference<View> tab = new AtomicReference<>();
        assertTrue(waitFor(() -> {
            for (int i = 0; i < nav.getChildCount(); i++) {
                if (textOf(nav.getChildAt(i)).trim().equals("Profile")) {
                    tab.set(nav.getChildAt(i));
                }
            }
            return tab.get() != null;
        }, 10000));
        shadowOf(feed).clearNextStartedActivities();
        tab.get().performClick();
        Intent next = nextStarted(feed, 5000);
        assertEquals(PreferencesActivity.class.getName(), next.getComponent().getClassName());
        PreferencesActivity settings = AppRunner.launch(PreferencesActivity.class, next);
        waitFor(() -> false, 200);
        return settings;
    }

    /** Clicks the settings row with this key in the list on screen, as a tap on it does. */
    private void clickPreference(Activity activity, String key) {
        // the shown settings screen is the fragment in the activity's content
        ListView list = activity.getFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                assertTrue(key + " enabled", ((Preference) item).isEnabled());
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, adapter.getItemId(i));
                waitFor(() -> false, 200);
                return;
            }
        }
        throw new AssertionError("no " + key + " on screen");
    }

    /**
     * Like AppRunner.idleUntil, but the main looper's clock moves on too (50 ms a round), so the
     * app's delayed messages (the feed's first load, debounces) come due as they would on a device.
     */
    private static boolean waitFor(java.util.function.BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    private static Intent nextStarted(Activity from, long timeoutMillis) {
        AtomicReference<Intent> next = new AtomicReference<>();
        assertTrue(waitFor(() -> next.updateAndGet(i -> i != null ? i : shadowOf(from).getNextStartedActivity()) != null, timeoutMillis));
        return next.get();
    }

    private static String textOf(View view) {
        if (view instanceof TextView) {
            return String.valueOf(((TextView) view).getText());
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(textOf(((ViewGroup) view).getChildAt(i))).append(' ');
            }
        }
        return out.toString();
    }

    private static String logged(String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(part)) {
                return item.msg;
            }
        }
        return null;
    }

    /** A counter from the server stand-in's /__stats page. */
    private static int serverStat(String key) {
        try {
            com.squareup.okhttp.Response r = new com.squareup.okhttp.OkHttpClient().newCall(
                    new com.squareup.okhttp.Request.Builder().url(AppRunner.server().getBaseUrl() + "/__stats").build()).execute();
            return new com.google.gson.JsonParser().parse(r.body().string()).getAsJsonObject().get(key).getAsInt();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
