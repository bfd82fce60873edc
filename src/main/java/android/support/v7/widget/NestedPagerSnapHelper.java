/*
 * Snaps a vertical RecyclerView so one chosen page sits at a chosen alignment, and fling velocity
 * plus a caller-set scroll direction decide which page wins. A fling faster than the list's
 * minimum fling velocity is consumed by onFling. onFling records the velocity and calls
 * snapToTargetExistingView, which picks a target through findSnapView and findCenterView, measures
 * its offset with distanceToSnap and starts a decelerating smoothScrollBy. The recorded velocity
 * and the last target are shared state between these calls. The velocity is reset to
 * Float.MAX_VALUE after every snap. While no fling is pending and a target exists, that target is
 * reused unless the minimum and maximum fling velocities are equal.
 */
package android.support.v7.widget;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

/**
 * 滚动方向由 {@link NestedPagerSnapHelper#setScrollDirection(int)} 设置。
 *
 * 滚动是以屏幕中心的页面去对齐中心的
 */
public class NestedPagerSnapHelper extends PagerSnapHelper {
    public static final String TAG = "NestedPagerSnapHelper";

    /**
     * Read by findCenterView: SCROLL_UP shifts each candidate's estimated center down, which
     * favours pages above; any other value, not only SCROLL_DOWN, shifts it up by a larger share,
     * which favours pages below.
     */
    private volatile int mScrollDirection = 0;

    public static final int SCROLL_UP = 0;
    public static final int SCROLL_DOWN = 1;
    /**
     * These are fractions of half the list height, added to or subtracted from a candidate's
     * estimated center. 0.8 applies after a fling faster than MIN_STRONG_VELOCITY and 0.2
     * otherwise, and for non-up directions SCROLL_UP_OFFSET_RATIO is added on top.
     */
    private static final float STRONG_OFFSET_RATIO = 0.8f;
    private static final float WEAK_OFFSET_RATIO = 0.2f;
    private static final float SCROLL_UP_OFFSET_RATIO = 0.6f;
    private static final float DEFAULT_DECELERATE_FACTOR = 4;  //平滑滚动减速因子。系数越大，前期滚动速度越快
    /**
     * Default friction to apply to scroller.
     */
    private static final float DEFAULT_SCROLL_FRICTION = 1.0f;
    /**
     * Compared with the absolute recorded fling velocity in pixels per second using a strict
     * greater-than, so exactly 3000 still gets the weak ratio.
     */
    private static final int MIN_STRONG_VELOCITY = 3000;   //|流速|阈值，超过时使用较大偏移

    private Scroller mGravityScroller;
    /**
     * Holds the target chosen by the last search; snapToTargetExistingView reuses it when no fling
     * is pending, so a settle after scrolling re-aligns the same page.
     */
    private volatile View mLastSnapView;
    protected final DecelerateInterpolator mDecelerateInterpolator =
            new DecelerateInterpolator(DEFAULT_DECELERATE_FACTOR);

    private NestedOrientationHelper mVerticalHelper;
    /**
     * Float.MAX_VALUE marks that no fling is pending; onFling stores a real velocity, and
     * snapToTargetExistingView restores the marker at its end, so one velocity influences only one
     * snap.
     */
    private volatile float mLastVelocityY = Float.MAX_VALUE;

    /**
     * The value is only stored here; the next target search reads it.
     */
    public void setScrollDirection(int scroll) {
        mScrollDirection = scroll;
    }

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) {
        // A null list detaches through the base class and skips creating a scroller.
        if (recyclerView == null) {
            super.attachToRecyclerView(null);
            return;
        }

        // The base call must come first because it assigns mRecyclerView, which the scroller
        // construction and the immediate snap below read.
        super.attachToRecyclerView(recyclerView);
        mGravityScroller = new Scroller(mRecyclerView.getContext(), new DecelerateInterpolator(
                DEFAULT_DECELERATE_FACTOR
        ));
        mGravityScroller.setFriction(DEFAULT_SCROLL_FRICTION);

        // Aligns whatever page is on screen as soon as the helper attaches, taking the search path
        // because no target is remembered yet.
        snapToTargetExistingView();
    }

    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        // The horizontal distance stays 0 because only the vertical helper is consulted, so
        // snapping happens along y only.
        int[] tvSnixDistanceToFinalSnap = new int[2];
        tvSnixDistanceToFinalSnap[0] = 0;

        tvSnixDistanceToFinalSnap[1] = distanceToSnap(layoutManager, targetView,
                getVerticalHelper(layoutManager));
        return tvSnixDistanceToFinalSnap;
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        NestedOrientationHelper verticalHelper = getVerticalHelper(layoutManager);
        // The result depends on the recorded velocity and direction, not just on where the views
        // are laid out.
        return findCenterView(layoutManager, verticalHelper);
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX,
                                      int velocityY) {
        //onFling 已重写，不走本函数
        return -1;
    }

    @Override
    public boolean onFling(int velocityX, int velocityY) {
        final RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
        if (layoutManager == null) {
            return false;
        }
        final RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
        if (adapter == null) {
            return false;
        }

        final int minFlingVelocity = mRecyclerView.getMinFlingVelocity();
        // Only the vertical component is tested. Returning true consumes the fling, so the list
        // runs one snap scroll instead of coasting; slower flings return false and get the default
        // handling.
        if (Math.abs(velocityY) > minFlingVelocity) {
            mLastVelocityY = velocityY;
            snapToTargetExistingView();
            return true;
        }
        return false;
    }

    /**
     * Permits a snap scroll when the list is idle or a fling velocity is pending; a call made
     * while dragging or settling with no fling recorded computes a distance but does not scroll.
     */
    private boolean canScroll() {
        return mRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE
                || mLastVelocityY != Float.MAX_VALUE;
    }

    @Override
    public void snapToTargetExistingView() {
        if (mRecyclerView == null) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
        if (layoutManager == null) {
            return;
        }

        // Searches again when no target exists yet, when a fling is pending, or when the two fling
        // limits are equal. Otherwise it keeps the previous target, so the settle call from the
        // base class's scroll listener re-aligns the same page rather than picking another.
        if (mRecyclerView.getMinFlingVelocity() == mRecyclerView.getMaxFlingVelocity()
                || mLastSnapView == null  || mLastVelocityY != Float.MAX_VALUE) {
            View snapView = findSnapView(layoutManager);
            if (snapView == null) {
                return;
            }
            mLastSnapView = snapView;
        }

        // Distance is measured on mLastSnapView, which is either the view just found or the
        // remembered one.
        int[] snapDistance = calculateDistanceToFinalSnap(layoutManager, mLastSnapView);
        if (canScroll() && snapDistance != null && snapDistance.length > 0) {
            int dx = snapDistance[0];
            int dy = snapDistance[1];
            if (dx != 0 || dy != 0) {
                // Scrolls by the signed offset, so a dy of -100 moves content down 100 pixels
                // until the target reaches its alignment.
                mRecyclerView.smoothScrollBy(dx, dy, mDecelerateInterpolator);
            }
        }

        // Reset even when no scroll ran, so a stale velocity cannot strengthen the offset in a
        // later search.
        mLastVelocityY = Float.MAX_VALUE;
    }

    /**
     * Filters only the children of wrapper groups; direct children of the list skip this
     * visibility and type check.
     */
    private boolean isViewSnappable(View view) {
        return view.getVisibility() == View.VISIBLE
                && (view instanceof NestedPagerSnapView || view instanceof PublisherAdView);
    }

    private int distanceToSnap(RecyclerView.LayoutManager layoutManager, View targetView,
                               NestedOrientationHelper helper) {
        // SNAP_TO_TOP returns the decorated start and SNAP_TO_BOTTOM returns the decorated end
        // minus the list's bottom edge.
        // SNAP_TO_CENTER, any other value, and views that are not NestedPagerSnapView fall through
        // to centering.
        if (targetView instanceof NestedPagerSnapView) {
            final int snapToTarget = ((NestedPagerSnapView) targetView).getSnapToTarget();
            if (snapToTarget == NestedPagerSnapView.SNAP_TO_TOP) {
                return helper.getDecoratedStart(targetView);
            } else if (NestedPagerSnapView.SNAP_TO_BOTTOM == snapToTarget) {
                return helper.getDecoratedEnd(targetView) - (layoutManager.getClipToPadding()
                        ? helper.getStartAfterPadding() + helper.getTotalSpace() : helper.getEnd());
            }
        }
        // Centering example with clipToPadding, no padding and a 1000-pixel list: a page starting
        // at 100 and 600 tall has its center at 400, the list center is 500, and the result is
        // -100.
        return helper.getDecoratedStart(targetView) + helper.getDecoratedMeasurement(targetView) / 2
                - (layoutManager.getClipToPadding() ? (helper.getStartAfterPadding()
                + helper.getTotalSpace() / 2) : (helper.getEnd() / 2));
    }

    private View findCenterView(RecyclerView.LayoutManager layoutManager,
                                NestedOrientationHelper helper) {
        int childCount = layoutManager.getChildCount();
        // Each candidate's estimated center uses half of this list height, not the candidate's own
        // height.
        int minPadding = layoutManager.getHeight();
        if (childCount == 0) {
            return null;
        }

        View closestChild = null;
        int absClosest = Integer.MAX_VALUE;
        int center;
        // This is the same list center that distanceToSnap uses, so the chosen page and its snap
        // distance refer to one point.
        if (layoutManager.getClipToPadding()) {
            center = helper.getStartAfterPadding() + helper.getTotalSpace() / 2;
        } else {
            center = helper.getEnd() / 2;
        }
        for (int indexPos = 0; indexPos < childCount; indexPos++) {
            View child = layoutManager.getChildAt(indexPos);
            // A plain ViewGroup child counts as a wrapper: its direct children are the candidates
            // and the wrapper itself is never chosen. A group that implements NestedPagerSnapView
            // is a candidate itself.
            if (child instanceof ViewGroup && !(child instanceof NestedPagerSnapView)) {
                final ViewGroup groupChild = (ViewGroup) child;
                for (int groupChildIndexPos = 0; groupChildIndexPos < groupChild.getChildCount();
                        groupChildIndexPos++) {
                    View groupChildView = groupChild.getChildAt(groupChildIndexPos);
                    if (isViewSnappable(groupChildView)) {
                        float offsetRatio = WEAK_OFFSET_RATIO;
                        if (mLastVelocityY != Float.MAX_VALUE
                                && Math.abs(mLastVelocityY) > MIN_STRONG_VELOCITY) {
                            offsetRatio = STRONG_OFFSET_RATIO;
                        }
                        //向上: + offsetRatio;
                        //其他: - (offsetRatio + SCROLL_UP_OFFSET_RATIO)
                        int viewCenter = minPadding / 2 + helper.getDecoratedStart(groupChildView);
                        // Example with a 1000-pixel list and center 500: a child starting at 200
                        // estimates 700. SCROLL_UP with the weak ratio adds 100, giving distance
                        // 300, while a downward direction subtracts 400, giving distance 200.
                        final int childCenter =
                                mScrollDirection == SCROLL_UP ? viewCenter + (int) (minPadding / 2
                                        * offsetRatio) : viewCenter - (int) (minPadding / 2
                                        * (offsetRatio + SCROLL_UP_OFFSET_RATIO));

                        int distance = Math.abs(childCenter - center);
                        // Because the comparison is strict, the child met first in layout order
                        // wins a tie.
                        if (distance < absClosest) {
                            absClosest = distance;
                            closestChild = groupChildView;
                        }
                    }
                }
                continue;
            }

            // Uses the same estimate as the nested case, applied to the direct child.
            int viewCenter = minPadding / 2 + helper.getDecoratedStart(child);
            float offsetRatio = WEAK_OFFSET_RATIO;
            if (mLastVelocityY != Float.MAX_VALUE
                    && Math.abs(mLastVelocityY) > MIN_STRONG_VELOCITY) {
                offsetRatio = STRONG_OFFSET_RATIO;
            }
            final int childCenter = mScrollDirection == SCROLL_UP ? viewCenter + (int) (minPadding
                    / 2 * offsetRatio) : viewCenter - (int) (minPadding / 2 * (offsetRatio
                    + SCROLL_UP_OFFSET_RATIO));
            int distance = Math.abs(childCenter - center);
            if (distance < absClosest) {
                absClosest = distance;
                closestChild = child;
            }
        }

        // Null only when the list has no children or every child is a wrapper holding no snappable
        // view.
        return closestChild;
    }

    private NestedOrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
        // Rebuilt when the layout manager changes, so measurements never come from a helper bound
        // to an earlier manager.
        if (mVerticalHelper == null || mVerticalHelper.mLayoutManager != layoutManager) {
            mVerticalHelper = NestedOrientationHelper.createVerticalHelper(layoutManager);
        }
        return mVerticalHelper;
    }
}
