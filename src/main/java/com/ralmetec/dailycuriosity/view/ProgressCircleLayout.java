/*
 * Draws a progress ring inside a LinearLayout: a full base circle, then an arc from the top whose
 * sweep follows the progress value. setProgress stores the target under lock and invalidates.
 * While the view is enabled, onDraw draws animatedProgress. If that differs from the target,
 * onDraw posts this Runnable 5 ms later, and run moves animatedProgress one progressStep toward
 * the target and invalidates again. That draw-and-run loop repeats until the two values match; a
 * disabled view draws the target directly and posts nothing.
 */
package com.ralmetec.dailycuriosity.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.R;

public class ProgressCircleLayout extends LinearLayout implements Runnable {

    public static final String TAG = "ProgressCircleLayout";

    /**
     * run() adds progressStep under DIRECTION_LEFT and subtracts it under DIRECTION_RIGHT; onDraw
     * picks the direction from which side of the target animatedProgress is on.
     */
    private static final int DIRECTION_LEFT = 0;
    private static final int DIRECTION_RIGHT = 1;

    /**
     * Guards progress, animatedProgress and direction across setProgress, run and the end of
     * onDraw.
     */
    private final Object lock = new Object();
    private volatile int direction = DIRECTION_LEFT;
    private float maxProgress = 100f;
    private int strokeAlpha = 1;
    private int baseStrokeColor = Color.WHITE;
    private int strokeSize = 6;
    private int strokeColor = getResources().getColor(R.color.bright_blue);

    private volatile float progress = 0.0f;
    private float progressStep = 1.0f;
    private float animatedProgress = 0.0f;

    /**
     * Divisor that maps progress onto a 0 to 100 range before the degree conversion; only
     * setMaxProgress changes it.
     */
    private float progressScale = 1.0f;

    public ProgressCircleLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // A layout skips onDraw unless told otherwise, and the ring is drawn there.
        setWillNotDraw(false);
    }

    /**
     * Redraws only when the value actually changes, so repeated calls with the same number start
     * no extra frames.
     */
    public void setProgress(final int progress) {
        synchronized (lock) {
            if (this.progress != (float) progress) {
                this.progress = (float) progress;
                invalidate();
            }
        }
    }

    /**
     * Example: a max of 200 gives progressScale 2, so progress 100 maps to 50, half a ring. Like
     * the stroke setters below, this does not invalidate; the new value shows on the next draw.
     */
    public void setMaxProgress(final float maxProgress) {
        this.maxProgress = maxProgress;
        this.progressScale = this.maxProgress / 100f;
    }

    public void setStrokeAlpha(final int strokeAlpha) {
        this.strokeAlpha = strokeAlpha;
    }

    public void setBaseStrokeColor(final int baseStrokeColor) {
        this.baseStrokeColor = baseStrokeColor;
    }

    public void setStrokeColor(final int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public void setStrokeSize(final int strokeSize) {
        this.strokeSize = strokeSize;
    }

    /**
     * Disabling also freezes the animation, because onDraw then draws the target directly and
     * posts no further steps. On re-enable the animation resumes from wherever animatedProgress
     * stopped.
     */
    public void setEnabledState(final boolean enabled) {
        setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.5f);
    }

    @Override
    public void run() {
        synchronized (lock) {
            if (direction == DIRECTION_LEFT) {
                animatedProgress += progressStep;
            } else if (direction == DIRECTION_RIGHT) {
                animatedProgress -= progressStep;
            }

            invalidate();
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {

        float strokeWidth = strokeSize * AppConfig.scale + 0.5f;

        float parentWidth = getWidth();
        float parentHeight = getHeight();
        float centerX = parentWidth / 2f;
        float centerY = parentHeight / 2f;
        // The ring's diameter is 75% of the width whatever the height, so a 400 px wide view gets
        // radius 150, centred in the view.
        float padding = parentWidth * 0.75f;
        float radius = padding / 2f;

        Paint paint = new Paint();
        paint.setAlpha(strokeAlpha);
        paint.setAntiAlias(true);
        paint.setColor(baseStrokeColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawCircle(centerX, centerY, radius, paint);

        RectF oval = new RectF(
                centerX - radius, centerY - radius,
                centerX + radius, centerY + radius);
        paint.setColor(strokeColor);

        boolean enabled = isEnabled();
        float currentProgress = enabled ? animatedProgress : progress;
        // Sweep in degrees: progress 25 with progressScale 1 gives 25 × 3.6 = 90°, a quarter ring.
        // drawArc starts at -90°, the top, and runs clockwise.
        float angle = (currentProgress / progressScale) * 3.6f;
        canvas.drawArc(oval, -90f, angle, false, paint);

        if (enabled) {
            synchronized(lock) {
                if (animatedProgress < progress) {
                    direction = DIRECTION_LEFT;
                    postDelayed(this, 5);
                } else if (animatedProgress > progress) {
                    direction = DIRECTION_RIGHT;
                    postDelayed(this, 5);
                }
            }
        }
    }
}
