/*
 * Shows and edits the hour of the daily digest notification. On creation it reads the saved hour
 * from DigestScheduler and sets both a seek bar and a progress circle to it, and as the bar moves
 * it shows the hour in 12-hour form. User moves are debounced through a Handler, so the digest is
 * rescheduled and an analytics event sent only after the bar has rested for 750 ms. Activities
 * that host it call setNotificationsEnabled once the view exists, to enable the controls or grey
 * them out.
 */
package com.ralmetec.dailycuriosity.notifications;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.CuriosityAnalytics;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.messaging.DigestScheduler;
import com.ralmetec.dailycuriosity.view.ProgressCircleLayout;

import java.lang.ref.WeakReference;

/**
 * Fragment with the interface for adjusting notification settings.
 */
public class NotificationFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {

    public static final String TAG = NotificationSettingsActivity.class.getSimpleName();

    private TextView hoursLabel;
    private TextView meridianLabel;

    private SeekBar timeSeekBar;

    private DigestScheduler digestSettings;

    /**
     * Built with the fragment, so it posts to the looper of the thread that created it; it holds
     * the pending save runnable used for debouncing.
     */
    private final Handler handler = new Handler();

    /**
     * A weak reference does not keep the activity alive while a delayed save is pending; get() is
     * used only to reach the application context.
     */
    private WeakReference<Activity> activityRef;

    private TextView titleLabel;
    private TextView messageLabel;

    private ProgressCircleLayout circleLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Drops any earlier reference before taking the current activity, so a re-created fragment
        // never points at an old one.
        if (activityRef != null) {
            activityRef.clear();
            activityRef = null;
        }
        activityRef = new WeakReference<>(getActivity());
        // DigestScheduler is fetched with the application context, which outlives the activity.
        digestSettings = DigestScheduler.getInstance(activityRef.get().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.notifications_fragment, container, false);

        hoursLabel = (TextView) v.findViewById(R.id.lbl_notifications_hours);
        meridianLabel = (TextView) v.findViewById(R.id.lbl_notifications_meridian);

        timeSeekBar = (SeekBar) v.findViewById(R.id.btn_notifications_time);
        timeSeekBar.setOnSeekBarChangeListener(this);

        titleLabel = (TextView) v.findViewById(R.id.set_notifications_title);
        messageLabel = (TextView) v.findViewById(R.id.set_notifications_message);

        int savedHour = digestSettings.getDigestHour();
        circleLayout = (ProgressCircleLayout) v.findViewById(R.id.notifications_circle_layout);
        // The circle spans 24 units, one per hour, so the saved hour sets it directly.
        circleLayout.setMaxProgress(24.0f);
        circleLayout.setProgress(savedHour);

        // seek bar progress maps onto the 24 hours of the day
        float sectionSize = 0.24f;
        // Converts the hour to a bar position, the inverse of onProgressChanged. Hour 9 gives 9 /
        // 0.24 = 37.5, truncated to 37, which maps back as round(37 × 0.24) = round(8.88) = 9.
        float progress = savedHour / sectionSize;
        timeSeekBar.setProgress((int) progress);

        return v;
    }

    /**
     * Uses views set in onCreateView and the activity reference set in onCreate, so it must be
     * called only after both have run. It also sends an analytics toggle event on every call,
     * including the initial call from the settings screen.
     */
    public void setNotificationsEnabled(boolean enabled) {

        circleLayout.setEnabledState(enabled);
        timeSeekBar.setEnabled(enabled);
        if (enabled) {
            titleLabel.setText(R.string.set_notifications_title);
            titleLabel.setAlpha(1.0f);
            messageLabel.setText(R.string.set_notifications_message);
            messageLabel.setAlpha(1.0f);

        } else {
            // The disabled state swaps in the "off" strings and dims both labels to half opacity.
            titleLabel.setText(R.string.set_notifications_title_off);
            titleLabel.setAlpha(0.5f);
            messageLabel.setText(R.string.set_notifications_message_off);
            messageLabel.setAlpha(0.5f);
        }
        CuriosityAnalytics.getInstance(activityRef.get().getApplicationContext()).trackDailyNotificationToggled(enabled);
    }


    // region OnSeekBarChangeListener Methods

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        final float sectionSize = 0.24f;
        // Maps bar position to hour. Progress 50 gives round(12.0) = 12, while progress 98 gives
        // round(23.52) = 24, which the next step clamps to 23.
        int hours = Math.round(progress * sectionSize);

        if(hours >= 24)
            hours = 23;

        String time = null;
        String prefix = null;

        // Converts to 12-hour form: 0 shows 12 AM, 9 shows 9 AM, 12 shows 12 PM and 15 shows 3 PM.
        if(hours == 0){
            time = "12";
            prefix = "AM";
        } else if (hours > 12) {
            time = String.valueOf(hours - 12);
            prefix = "PM";
        } else {
            time = String.valueOf(hours);
            prefix = hours == 12 ? "PM" : "AM";
        }

        hoursLabel.setText(time);
        meridianLabel.setText(prefix);

        circleLayout.setProgress(hours);

        // Only user drags save; the setProgress call in onCreateView updates the labels without
        // rescheduling.
        if (fromUser) {
            // Cancels any save still waiting, so a quick drag across many hours ends in one
            // schedule call, for the final hour.
            handler.removeCallbacksAndMessages(null);

            // Copied into a final local because the anonymous Runnable can capture only final or
            // effectively final values.
            final int savedHours = hours;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    digestSettings.scheduleDigestAtHour(savedHours);

                    CuriosityAnalytics.getInstance(activityRef.get().getApplicationContext()).trackDailyDigestHourChanged(savedHours);
                }
            }, 750L);
        }
    }

    /**
     * Nothing is needed when a touch starts or stops; saving is driven by the debounced progress
     * callback.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    // endregion
}
