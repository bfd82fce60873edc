/*
 * Draws a white circle outline and a blue arc whose sweep is proportional to a notification hour,
 * animating the arc one step at a time toward a newly set hour. setNotificationHour stores the
 * target and invalidates. While the view is enabled, onDraw compares the animated counter with the
 * target, records the direction in mAction and posts run() after 5 ms. run() then moves the
 * counter by one and invalidates again, looping until the two are equal. mLock is held whenever
 * the setter, run() and that comparison touch this state. When the view is disabled, the arc is
 * drawn straight at the hour with no animation.
 */
package com.ralmetec.dailycuriosity.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.R;

/**
 * Draws an animated progress circle for the notification hour
 */
public class NotificationCircleLayout extends LinearLayout implements Runnable {
    public static final String TAG = NotificationCircleLayout.class.getSimpleName();
    private static final int ACTION_DOWN = 1;
    private static final int ACTION_UP = 0;
    private final Object mLock = new Object();

    /**
     * Tells run() which way to step the counter: ACTION_UP adds and ACTION_DOWN subtracts. onDraw
     * sets it before each post.
     */
    private volatile int mAction = ACTION_UP;

    private float mNotificationsHour = 0.0f;
    private float mmNotificationsHourDeltaStep = 1.0f;
    private float mNotificationsHourDeltaCounter = 0.0f;

    public NotificationCircleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNotificationHour(final int hour) {
        synchronized (mLock) {
            // Only a changed hour triggers a redraw, so setting the same hour again starts no new
            // animation.
            if (mNotificationsHour != hour) {
                mNotificationsHour = hour;
                invalidate();
            }
        }
    }

    public void setEnabledState(boolean checked) {
        setEnabled(checked);
        // A disabled view is drawn half transparent. onDraw then shows the hour itself rather than
        // the animated counter.
        setAlpha(checked ? 1.0f : 0.5f);
    }

    @Override
    public void run() {
        synchronized (mLock) {
            if (mAction == ACTION_UP) {
                mNotificationsHourDeltaCounter += mmNotificationsHourDeltaStep;
            } else if (mAction == ACTION_DOWN) {
                mNotificationsHourDeltaCounter -= mmNotificationsHourDeltaStep;
            }
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float strokeW = 6.0f * AppConfig.scale;
        final float w = getWidth();
        final float h = getHeight();
        final float x = w / 2.0f;
        final float y = h / 2.0f;
        final float radius = (w * 0.75f) / 2.0f;

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(Color.WHITE);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(strokeW);
        canvas.drawCircle(x, y, radius, p);

        RectF rectF = new RectF(x - radius, y - radius, x + radius, y + radius);
        p.setColor(getResources().getColor(R.color.bright_blue));
        boolean enabled = isEnabled();
        float animCounter = enabled ? mNotificationsHourDeltaCounter : mNotificationsHour;

        // The sweep is counter / 0.24 * 3.6, which is counter * 15 degrees, so 24 makes a full
        // circle. For example, hour 6 gives 6 / 0.24 * 3.6 = 90 degrees, a quarter circle.
        canvas.drawArc(rectF, -90.0f, (animCounter / 0.24f) * 3.6f, false, p);

        // Keep animating until mNotificationsHourDeltaCounter reaches the hour
        if (enabled) {
            synchronized (mLock) {
                if (mNotificationsHourDeltaCounter < mNotificationsHour) {
                    mAction = ACTION_UP;
                    // Each frame posts at most one step, and that step's redraw posts the next.
                    // Animating from 0 to 8 therefore takes eight steps about 5 ms apart.
                    postDelayed(this, 5);
                } else if (mNotificationsHourDeltaCounter > mNotificationsHour) {
                    mAction = ACTION_DOWN;
                    postDelayed(this, 5);
                }
            }
        }
    }

}
