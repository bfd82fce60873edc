/*
 * Recycler view that damps vertical fling speed and reports a lower minimum fling velocity while a
 * slow-fling flag is set; setSlowFling can toggle the flag at any time.
 */
package com.ralmetec.dailycuriosity.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class FlingLimitedRecyclerView extends RecyclerView {
    public static final String TAG = FlingLimitedRecyclerView.class.getSimpleName();

    /**
     * Volatile, so a value written from another thread is seen by the next read.
     */
    private volatile boolean slowFling;
    private int minVelocity;
    private int maxVelocity;

    public FlingLimitedRecyclerView(Context context) {
        super(context);
        initFlingLimits();
    }

    public FlingLimitedRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFlingLimits();
    }

    public FlingLimitedRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFlingLimits();
    }

    private void initFlingLimits() {
        this.minVelocity = 100;
        this.maxVelocity = 25000;
    }

    public void setSlowFling(boolean slowFling) {
        this.slowFling = slowFling;
    }

    @Override
    public int getMinFlingVelocity() {
        // When the flag is off, the minimum equals the maximum of 25000.
        return slowFling ? minVelocity : maxVelocity;
    }

    @Override
    public int getMaxFlingVelocity() {
        return maxVelocity;
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        // Only vertical velocity is scaled: 2000 becomes 1200 when slow and 1800 otherwise, and
        // the cast truncates toward zero.
        return super.fling(velocityX,  (int) (velocityY * (slowFling ? 0.6F : 0.9F)));
    }
}
