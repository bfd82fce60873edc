/*
 * Lets a page choose whether the snap helper aligns its top, center or bottom edge.
 */
package android.support.v7.widget;

/**
 * 可指定对齐目标的视图。
 *
 * @see NestedPagerSnapHelper
 */
public interface NestedPagerSnapView {
    int SNAP_TO_TOP = 0;
    int SNAP_TO_CENTER = 1;
    int SNAP_TO_BOTTOM = 2;

    int getSnapToTarget();

    void setSnapToTarget(int target);
}
