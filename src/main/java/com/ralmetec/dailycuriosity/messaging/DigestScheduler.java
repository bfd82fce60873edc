/*
 * Schedules, reschedules and cancels the daily repeating alarm that wakes
 * DailyDigestBroadcastReceiver, and stores whether the digest is on and at which hour. The enabled
 * flag lives in default shared preferences under preference_notifications_digests, and the hour
 * lives in AppPrefs. Each scheduling path saves the hour, clears the app's shown notifications and
 * then replaces the alarm. A single instance is shared, and it holds the context it was first
 * created with.
 */
package com.ralmetec.dailycuriosity.messaging;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.ralmetec.dailycuriosity.CuriosityAnalytics;
import com.ralmetec.dailycuriosity.util.AppPrefs;
import com.ralmetec.dailycuriosity.util.DateUtils;

import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

public class DigestScheduler {
    public static final String TAG = "a";
    private static DigestScheduler instance;

    private final Context context;

    public static DigestScheduler getInstance(Context context) {
        if (instance == null) {
            instance = new DigestScheduler(context);
        }
        return instance;
    }

    private DigestScheduler(Context context) {
        this.context = context;
    }

    /**
     * When the stored digest-loaded time is at or after the time of DateUtils.getToday, the next
     * alarm is pushed to tomorrow; otherwise it can still fire today if the saved hour is ahead.
     */
    public void rescheduleIfEnabled() {
        if (isDigestEnabled()) {
            boolean rescheduleNextDay = DateUtils.getToday().getTime() <= AppPrefs.getTodayDigestLoadedTime(context);
            scheduleAtSavedHour(rescheduleNextDay);
        }
    }

    /**
     * Always starts from tomorrow, even if the chosen hour is still ahead today.
     */
    public void scheduleDigestAtHour(int hour) throws IllegalArgumentException {
        boolean rescheduleNextDay = true;
        scheduleForHour(hour, rescheduleNextDay);
    }

    /**
     * The preference is written before scheduling, so isDigestEnabled already returns the new
     * value; the toggle is tracked in analytics on every call.
     */
    public void setDigestEnabled(boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("preference_notifications_digests", enabled)
                .apply();

        if (enabled) {
            scheduleNextDigest();
        } else {
            disableDigest();
        }

        CuriosityAnalytics.getInstance(context).trackDailyNotificationToggled(enabled);
    }

    private void scheduleNextDigest() {
        boolean scheduleNextDay = true;
        scheduleForHour(getDigestHour(), scheduleNextDay);
    }

    private void disableDigest() {
        cancelNotifications();
        cancelDigest();
    }

    private void scheduleAtSavedHour(boolean scheduleNextDay) throws IllegalArgumentException {
        scheduleForHour(getDigestHour(), scheduleNextDay);
    }

    private void scheduleForHour(int hour, boolean scheduleNextDay) throws IllegalArgumentException {
        saveDigestHour(hour);
        // cancelAll removes every notification this app is showing, not just the digest.
        cancelNotifications();
        setDigestAlarm(hour, scheduleNextDay);
    }

    /**
     * Example: hour 9, now 10:30, scheduleNextDay false; 9:00:ss today has passed, so the first
     * alarm is tomorrow at 9:00:ss, while at 8:00 it would be today. Only hour, minute and second
     * are set, so the milliseconds keep their current value.
     */
    private void setDigestAlarm(int hour, boolean scheduleNextDay) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = buildAlarmIntent();

        // cancel any pending alarms
        alarmManager.cancel(alarmIntent);

        // set the time for the trigger
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getDefault());

        long now = System.currentTimeMillis();
        calendar.setTimeInMillis(now);

        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);

        // use a random second within the minute
        calendar.set(Calendar.SECOND, new Random().nextInt(60));

        // schedule for the next day if requested or if the time has already passed today
        if (scheduleNextDay || now >= calendar.getTimeInMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        long startTime = calendar.getTimeInMillis();
        // 86,400,000 ms, which fits in an int; with setInexactRepeating the system may shift each
        // delivery.
        long durationMs = 1000 * 60 * 60 * 24; // every day

        // specify repeating alarm with inexact time
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, startTime, durationMs, alarmIntent);
    }

    private void cancelDigest() {
        cancelNotifications();

        PendingIntent alarmIntent = buildAlarmIntent();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(alarmIntent);
    }

    /**
     * The same explicit intent, request code 0 and no flags give a PendingIntent that matches the
     * one already set, which is what lets cancel remove the existing alarm.
     */
    private PendingIntent buildAlarmIntent() {
        Intent alarmIntent = new Intent(context, DailyDigestBroadcastReceiver.class);
        int requestCode = 0;
        int flags = 0;

        return PendingIntent.getBroadcast(context, requestCode, alarmIntent, flags);
    }

    /**
     * Reads as false until the preference has been written.
     */
    public boolean isDigestEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("preference_notifications_digests", false);
    }

    public int getDigestHour() {
        return AppPrefs.getDailyDigestNotifyHour(context);
    }

    private void saveDigestHour(int hour) {
        AppPrefs.setDailyDigestNotifyHour(context, hour);
    }

    private void cancelNotifications() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }
}
