/*
 * Linear layout that implements NestedPagerSnapView by storing one integer snap target, which
 * starts at zero and changes only through setSnapToTarget.
 */
package com.ralmetec.dailycuriosity.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.NestedPagerSnapView;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class FeedCardView extends LinearLayout implements NestedPagerSnapView {
    public static final String TAG = FeedCardView.class.getSimpleName();

    /**
     * Read and written only through the interface methods; reset puts it back to zero.
     */
    private int snapTarget;

    public FeedCardView(Context context) {
        super(context);
        reset();
    }

    public FeedCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        reset();
    }

    public FeedCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        reset();
    }

    /**
     * The four-argument superclass constructor exists only from Lollipop on, which the annotation
     * marks; like the other constructors it ends with reset.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FeedCardView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        reset();
    }

    private void reset() {
        snapTarget = 0;
    }

    @Override
    public int getSnapToTarget() {
        return snapTarget;
    }

    @Override
    public void setSnapToTarget(int target) {
        this.snapTarget = target;
    }

}
