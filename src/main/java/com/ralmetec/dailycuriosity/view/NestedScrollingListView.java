/*
 * ListView that acts as a support-library nested scrolling child by forwarding every
 * NestedScrollingChild method to one NestedScrollingChildHelper, with nested scrolling turned on
 * at construction. A scrolling parent such as a CoordinatorLayout can then receive its scroll and
 * fling events. Where the platform ListView itself calls these View methods during touch
 * scrolling, the calls land in these overrides and go through the same helper.
 */
package com.ralmetec.dailycuriosity.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.widget.ListView;

public class NestedScrollingListView extends ListView implements NestedScrollingChild {
    private NestedScrollingChildHelper nestedScrollingHelper;

    public NestedScrollingListView(Context context) {
        super(context);
        initNestedScrolling();
    }

    public NestedScrollingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initNestedScrolling();
    }

    public NestedScrollingListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initNestedScrolling();
    }

    @TargetApi(21)
    public NestedScrollingListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initNestedScrolling();
    }

    private void initNestedScrolling() {
        // The helper must exist before setNestedScrollingEnabled, because that override
        // dereferences it.
        nestedScrollingHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        nestedScrollingHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedScrollingHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        // axes holds bit flags such as the vertical scroll axis. The result is true only if a
        // parent accepted the nested scroll.
        return nestedScrollingHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        // Ends the scroll begun by startNestedScroll so the parent can finish its own handling.
        nestedScrollingHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedScrollingHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        // Reports the part of a scroll this list used and the part it left over, so the parent can
        // consume the rest. offsetInWindow, if given, receives how far this view moved on screen.
        return nestedScrollingHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        // Offers the parent the scroll before the list handles it. consumed receives the x and y
        // the parent took, which the caller should subtract from dx and dy.
        return nestedScrollingHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        // consumed tells the parent whether this list already handled the fling.
        return nestedScrollingHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        // A true result means the parent took the whole fling, and the list should not fling
        // itself.
        return nestedScrollingHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
