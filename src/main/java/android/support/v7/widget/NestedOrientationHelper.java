package android.support.v7.widget;

import android.view.View;
import android.view.ViewGroup;

/**
 * The vertical measures NestedPagerSnapHelper takes, as the support library's OrientationHelper
 * gives them for the list's own rows, and also for a view nested one level inside a row (a card
 * of a featured section): its edges are counted from the list's top through its row.
 */
class NestedOrientationHelper {

    final RecyclerView.LayoutManager mLayoutManager;

    private NestedOrientationHelper(RecyclerView.LayoutManager layoutManager) {
        mLayoutManager = layoutManager;
    }

    static NestedOrientationHelper createVerticalHelper(RecyclerView.LayoutManager layoutManager) {
        return new NestedOrientationHelper(layoutManager);
    }

    int getDecoratedStart(View view) {
        if (view.getLayoutParams() instanceof RecyclerView.LayoutParams) {
            return mLayoutManager.getDecoratedTop(view) - topMargin(view);
        }
        return ((View) view.getParent()).getTop() + view.getTop() - topMargin(view);
    }

    int getDecoratedEnd(View view) {
        return getDecoratedStart(view) + getDecoratedMeasurement(view);
    }

    int getDecoratedMeasurement(View view) {
        int height = view.getLayoutParams() instanceof RecyclerView.LayoutParams
                ? mLayoutManager.getDecoratedMeasuredHeight(view) : view.getMeasuredHeight();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            height += ((ViewGroup.MarginLayoutParams) params).topMargin + ((ViewGroup.MarginLayoutParams) params).bottomMargin;
        }
        return height;
    }

    int getEnd() {
        return mLayoutManager.getHeight();
    }

    int getStartAfterPadding() {
        return mLayoutManager.getPaddingTop();
    }

    int getTotalSpace() {
        return mLayoutManager.getHeight() - mLayoutManager.getPaddingTop() - mLayoutManager.getPaddingBottom();
    }

    private static int topMargin(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        return params instanceof ViewGroup.MarginLayoutParams ? ((ViewGroup.MarginLayoutParams) params).topMargin : 0;
    }
}
