/*
 * Keeps one daily repeating wake-up alarm that broadcasts to DailyDigestBroadcastReceiver at a
 * stored hour of day, gated by the "preference_notifications_digests" boolean preference. Loading
 * today's content, booting, picking a new hour and enabling all end in scheduleDigestAtHour, which
 * saves the hour, clears this app's shown notifications and replaces the alarm. The stored load
 * time of today's digest lets a reboot decide whether today's slot is already used.
 */
package com.ralmetec.dailycuriosity.messaging;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.ralmetec.dailycuriosity.EventLogger;
import com.ralmetec.dailycuriosity.util.DateUtils;
import com.ralmetec.dailycuriosity.util.PreferenceUtils;

import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

public class DailyDigestNotificationManager {
    public static final String TAG = "DailyDigestNotificationManager";
    private static DailyDigestNotificationManager instance;

    private final Context context;

    /**
     * Creates the shared instance lazily without synchronization. The Context from the first call
     * is kept, and later calls ignore their argument.
     */
    public static DailyDigestNotificationManager getInstance(Context context) {
        if (instance == null) {
            instance = new DailyDigestNotificationManager(context);
        }

        return instance;
    }

    private DailyDigestNotificationManager(Context context) {
        this.context = context;
    }

    public void onTodayLoaded() {
        if (isEnabled()) {
            // Stores the start of today so that onBootCompleted can see today's digest was already
            // loaded. The alarm is then pushed to tomorrow.
            long loveTimeInMillis = DateUtils.getToday().getTime();
            PreferenceUtils.setTodayDigestLoadedTime(context, loveTimeInMillis);
            scheduleCurrentHour(true);
        }
    }

    public void onBootCompleted() {
        if (isEnabled()) {
            // A stored load time at or after today's start means today's digest was seen, so the
            // alarm moves to tomorrow. Otherwise today's hour may still fire if it has not passed.
            boolean tomorrow = DateUtils.getToday().getTime() <= PreferenceUtils.getTodayDigestLoadedTime(context);
            scheduleCurrentHour(tomorrow);
        }
    }

    /**
     * Always schedules from tomorrow, even when the new hour is still ahead today.
     */
    public void schedule(int newHourOfDay) throws IllegalArgumentException {
        scheduleDigestAtHour(newHourOfDay, true);
    }

    public void setEnabled(boolean enable) {
        // The flag is written before scheduling or cancelling, so isEnabled reflects the new state
        // right away.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("preference_notifications_digests", enable).apply();
        if (enable) {
            scheduleNextDigest();
        } else {
            cancelDigest();
        }

        EventLogger.getInstance(context).onNotificationRegistrationChanged(enable);
    }

    private void scheduleNextDigest() {
        scheduleDigestAtHour(getHourOfDay(), true);
    }

    private void cancelDigest() {
        cancelNotifications();
        cancelAlarm();
    }

    private void scheduleCurrentHour(boolean tomorrow) throws IllegalArgumentException {
        scheduleDigestAtHour(getHourOfDay(), tomorrow);
    }

    private void scheduleDigestAtHour(int newHourOfDay, boolean tomorrow) throws IllegalArgumentException {
        saveNotificationHour(newHourOfDay);
        cancelNotifications();
        setAlarm(newHourOfDay, tomorrow);
    }

    private void setAlarm(int newHourOfDay, boolean tomorrow) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent piAlarm = createAlarmIntent();
        // The PendingIntent matches any earlier one with the same intent and request code, so this
        // removes the previous alarm before setting the new one.
        am.cancel(piAlarm);

        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getDefault());
        long systemTime = System.currentTimeMillis();
        cal.setTimeInMillis(systemTime);
        cal.set(Calendar.HOUR_OF_DAY, newHourOfDay);
        cal.set(Calendar.MINUTE, 0);
        // Spreads devices over the minute with 0–59 seconds. For hour 8 and tomorrow false: at
        // 7:30 the alarm is today at 8:00:xx, and at 9:00 today's 8:00 has passed, so a day is
        // added.
        cal.set(Calendar.SECOND, new Random().nextInt(60)); //for a random seconds offset
        if (tomorrow || systemTime >= cal.getTimeInMillis()) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }

        // Inexact, so the system may shift delivery, and it repeats every day after the first
        // trigger.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, piAlarm);
    }

    private void cancelAlarm() {
        cancelNotifications();
        PendingIntent piAlarm = createAlarmIntent();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(piAlarm);
    }

    private PendingIntent createAlarmIntent() {
        Intent intent = new Intent(context, DailyDigestBroadcastReceiver.class);
        // Uses a fixed request code 0 and the same intent each time, so scheduling and cancelling
        // always refer to one alarm.
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    public boolean isEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("preference_notifications_digests", false);
    }

    public int getHourOfDay() {
        return PreferenceUtils.getDailyDigestNotificationHour(context);
    }

    private void saveNotificationHour(int newHourOfDay) {
        PreferenceUtils.setDailyDigestNotificationHour(context, newHourOfDay);
    }

    private void cancelNotifications() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification posted by this app, not only digests.
        notificationManager.cancelAll();
    }
}
