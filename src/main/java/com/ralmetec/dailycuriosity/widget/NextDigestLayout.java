/*
 * Draws a white circle outline with a blue arc over it, and shortens the arc frame by frame by
 * posting itself as a Runnable. On its first draw, onDraw works out the minutes until the Date
 * from DateUtils.getTomorrow(). Each run() raises a counter and invalidates, and each redraw posts
 * another run() while the counter is below those minutes.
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
import com.ralmetec.dailycuriosity.util.DateUtils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Draws an animated progress circle
 */
public class NextDigestLayout extends LinearLayout implements Runnable {
    public static final String TAG = NextDigestLayout.class.getSimpleName();
    /**
     * Negative means not yet computed. onDraw fills it in on its first pass and keeps that value
     * on later frames.
     */
    private float mMinutesToNextDigest = -1.0f;
    private float mMinutesDeltaCounter = 0.0f;

    public NextDigestLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void run() {
        // Each step adds 25, which shrinks the arc's sweep in onDraw by 25 * 0.25 = 6.25 degrees.
        mMinutesDeltaCounter += 25;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float strokeW = AppConfig.scale;
        final float w = getWidth();
        final float h = getHeight();
        final float x = w / 2.0f;
        final float y = h / 2.0f;
        // The radius is three eighths of the width, so the circle, centred in the view, spans 75%
        // of the width.
        final float radius = (w * 0.75f) / 2.0f;

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(Color.WHITE);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(strokeW);
        canvas.drawCircle(x, y, radius, p);

        if (mMinutesToNextDigest < 0) {
            Date nextDigestDate = DateUtils.getTomorrow();
            long timeDelta = nextDigestDate.getTime() - System.currentTimeMillis();
            mMinutesToNextDigest = TimeUnit.MILLISECONDS.toMinutes(timeDelta);
        }

        RectF rectF = new RectF(x - radius, y - radius, x + radius, y + radius);
        p.setColor(getResources().getColor(R.color.bright_blue));

        // The arc starts at twelve o'clock (-90 degrees) and runs clockwise. With the counter at
        // 100 the sweep is 360 - 25 = 335 degrees.
        canvas.drawArc(rectF, -90.0f,  360.0f - (mMinutesDeltaCounter * 0.25f), false, p);

        // There is another frame while mMinutesDeltaCounter is below the minutes to the next digest
        if (mMinutesDeltaCounter < mMinutesToNextDigest) {
            // 1000/60 is integer division, so the next frame is posted after 16 ms.
            postDelayed(this, 1000/60);
        }
    }
}
