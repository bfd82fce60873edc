/*
 * ViewPager that logs and skips a NullPointerException thrown while drawing, and draws its
 * children in plain index order.
 */
package com.ralmetec.dailycuriosity.view;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;

public class KitKatCompatViewPager extends ViewPager {
    public final static String TAG = KitKatCompatViewPager.class.getSimpleName();

    public KitKatCompatViewPager(Context context) {
        super(context);
    }

    public KitKatCompatViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void draw(Canvas canvas) {
        try {
            super.draw(canvas);
        }

        //A NullPointerException thrown while drawing the pager is logged and skipped
        catch (NullPointerException e) {
            Log.d(TAG, "Nullpointer skipped");
        }
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // When child drawing order is enabled, child i is drawn in position i, replacing
        // ViewPager's own ordering.
        return i;
    }
}
