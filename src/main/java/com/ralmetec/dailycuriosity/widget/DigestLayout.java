package com.ralmetec.dailycuriosity.widget;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralmetec.dailycuriosity.R;

import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.min;

/**
 * Shows a list of meme cards and basic physics for the shuffling/scrolling behavior
 */
public class DigestLayout extends RelativeLayout {
    private static final String TAG = DigestLayout.class.getSimpleName();
    /**
     * Divides the scroll range to get the smaller range the first card may be dragged within. For
     * example, a scroll range of 800 px gives 100 px.
     */
    private static final int VIEW_CLAMP_DIVISOR = 8;

    /**
     * Guards the current and previous index as a pair, so a reader never sees one of them updated
     * without the other.
     */
    private final Object mCurrentIndexLock = new Object();
    private final Rect mTmpRect = new Rect();
    private final GestureDetector mGestureDetector;

    private volatile int mCurrentImageViewIndex;
    private volatile float mScrollOffset;
    private volatile int mPreviousImageViewIndex;
    private volatile float mScrollTop;

    /**
     * Counts only ImageView children. It bounds the valid card indices, and each new image view is
     * tagged with its value at the time it is added.
     */
    private int mImageViewCount = 0;
    private float mScrollRange;
    private float mFirstScrollRange;

    public interface ImageViewListener {
        /**
         * Called when the target image view starts scrolling
         *
         * @param view  Image view to scroll
         * @param index Index of the image view
         */
        void onImageViewScrollUp(final View view, final int index, float velocity);

        /**
         * Called when a collapsed image view starts scrolling
         *
         * @param view  Image view to scroll
         * @param index Index of the image view
         */
        void onImageViewScrollDown(final View view, final int index, float allowedNextLevel);

        /**
         * Called when the target image view expands
         *
         * @param view  Image view to be expanded
         * @param index Index of the image view
         */
        void onImageViewExpanded(final View view, final int index, final float velocity);

        /**
         * Called when the target image view collapses
         *
         * @param view  Image view to be collapsed
         * @param index Index of the image view
         */
        void onImageViewCollapsed(final View view, final int index, final float velocity);

        /**
         * Called when the target image view settles
         *
         * @param index Index of the image view
         */
        void onImageViewSettled(final int index);

        /**
         * Called when the user presses the target image view
         *
         * @param view  Image view that was pressed
         * @param index Index of the image view
         */
        void onImageViewPress(final View view, final int index);
    }

    private ImageViewListener mImageViewListener;

    public DigestLayout(Context context) {
        this(context, null);
    }

    public DigestLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Long press is turned off so that holding a finger still does not stop the detector from
     * reporting scrolls.
     */
    public DigestLayout(final Context context, final AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // ViewGroups skip their own drawing by default; this lets the layout's draw pass run.
        setWillNotDraw(false);
        setChildrenDrawingOrderEnabled(true);
        mGestureDetector = new GestureDetector(context, mDigestGestureListener);
        mGestureDetector.setIsLongpressEnabled(false);

        mCurrentImageViewIndex = 0;
        // The current card and the cards before it start at the top padding.
        mScrollTop = getPaddingTop();

        ViewConfiguration vc = ViewConfiguration.get(context);
        mMinVelocity = vc.getScaledMinimumFlingVelocity();
        mMaxVelocity = vc.getScaledMaximumFlingVelocity();
        mDefaultTouchSlop = vc.getScaledTouchSlop();
    }

    public ImageView getCurrentImageView() {
        return (ImageView) getChildAt(getCurrentImageViewIndex());
    }

    public int getCurrentImageViewIndex() {
        synchronized (mCurrentIndexLock) {
            return mCurrentImageViewIndex;
        }
    }

    public int getPreviousImageViewIndex() {
        synchronized (mCurrentIndexLock) {
            return mPreviousImageViewIndex;
        }
    }

    /**
     * Only indices in [0, mImageViewCount) are accepted. On success the old current index becomes
     * the previous one; on rejection both stay unchanged. Setting the same index again makes
     * previous equal to current.
     */
    public boolean setCurrentImageViewIndex(final int imageViewIndex) {
        boolean allowed;

        synchronized (mCurrentIndexLock) {

            if (imageViewIndex >= 0 && imageViewIndex < mImageViewCount) {
                allowed = true;
                mPreviousImageViewIndex = mCurrentImageViewIndex;
                mCurrentImageViewIndex = imageViewIndex;
            } else {
                allowed = false;
            }

            return allowed;
        }
    }

    public void setImageViewListener(final ImageViewListener imageViewListener) {
        mImageViewListener = imageViewListener;
    }

    @Override
    public void addView(View child) {
        // Inserts at child index 0, so each new child comes before the earlier ones in child
        // order.
        addView(child, 0);
    }

    @Override
    public void addView(View child, int index) {
        addView(child, index, child.getLayoutParams());
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if (child instanceof ImageView) {
            // The tag is the order of adding, not the child index. For example, adding A and then
            // B with addView(child) tags A as 0 and B as 1, but leaves B at index 0 and A at index
            // 1.
            child.setTag(mImageViewCount);
            mImageViewCount++;
        }
    }

    // The velocity tracker for handling flings
    private VelocityTracker mVelocityTracker;

    private float mMinVelocity;
    private float mMaxVelocity;
    private float mDefaultTouchSlop;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A fresh tracker is created for each attach. It is recycled on detach and replaced at the
        // end of every gesture.
        mVelocityTracker = VelocityTracker.obtain();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Both dimensions must be EXACTLY, otherwise measuring throws. The layout never works out
        // a size from its children.
        if (widthMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("Width must have an exact value or MATCH_PARENT");
        }

        if (heightMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("Height must have an exact value or MATCH_PARENT");
        }

        final int childCount = getChildCount();

        // mScrollRange is the y at which collapsed cards rest: the full height minus the info
        // strip. For example, 1000 px tall with a 200 px strip gives 800, and the first card's
        // range is 100.
        mScrollRange = heightSize - (getResources().getDimension(R.dimen.digest_meme_info_height));
        mFirstScrollRange = mScrollRange / VIEW_CLAMP_DIVISOR;

        // Children are measured against the height without vertical padding. Width uses the full
        // measured width, with no padding subtracted.
        int height = heightSize - getPaddingTop() - getPaddingBottom();

        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();

            if (child.getVisibility() != GONE || i != 0) {
                int childWidthMeasureSpec;
                int childHeightMeasureSpec;

                if (lp.width == LayoutParams.WRAP_CONTENT) {
                    childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST);
                } else if (lp.width == LayoutParams.MATCH_PARENT) {
                    childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
                } else {
                    childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
                }

                if (lp.height == LayoutParams.WRAP_CONTENT) {
                    childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
                } else if (lp.height == LayoutParams.MATCH_PARENT) {
                    childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                } else {
                    childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
                }

                child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            }
        }

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        final int count = getChildCount();
        // With zero or one child, RelativeLayout's own rules place it. With more, positions come
        // only from the scroll state.
        if (count > 1) {
            final int paddingLeft = getPaddingLeft();
            final int paddingTop = getPaddingTop();
            float scrollTop = mScrollTop;
            float scrollRang = mScrollRange;

            int currentMemeIndex = mCurrentImageViewIndex;

            for (int i = count - 1; i >= 0; i--) {
                final View child = getChildAt(i);

                if (child.getVisibility() != GONE) {
                    final int childHeight = child.getMeasuredHeight();
                    int childTop;

                    // The current card and earlier cards sit at mScrollTop, and later cards sit at
                    // mScrollRange, all at the left padding and at their measured size.
                    if (i == currentMemeIndex) {
                        childTop = (int) scrollTop;
                    } else if (i < currentMemeIndex) {
                        childTop = (int) scrollTop;
                    } else {
                        childTop = (int) scrollRang;
                    }
                    final int childBottom = childTop + childHeight;
                    final int childLeft = paddingLeft;
                    final int childRight = childLeft + child.getMeasuredWidth();

                    child.layout(childLeft, childTop, childRight, childBottom);
                }
            }
        } else {
            super.onLayout(changed, l, t, r, b);
        }
    }

    /**
     * Returns whether or not this view was consumed by the gesture handler
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = false;

        if (isEnabled()) {
            // The detector sees every event first. On up or cancel, the snap-back result replaces
            // its result.
            handled = mGestureDetector.onTouchEvent(ev);

            // check touch release
            if (ev.getActionMasked() == MotionEvent.ACTION_UP ||
                    ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                // onSnapBack always returns false, so release events also reach
                // super.onTouchEvent.
                handled = mDigestGestureListener.onSnapBack(ev);

                // Dispose and start a new touch event tracker
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                // Replaced so that the next gesture's velocity is not mixed with samples from this
                // one.
                mVelocityTracker = VelocityTracker.obtain();
            }

            if (!handled) {
                handled = super.onTouchEvent(ev);
            }
        }

        return handled;
    }

    private final DigestGestureListener mDigestGestureListener = new DigestGestureListener();

    /**
     * Handles drag gestures and also listens to the snap animation of the current card.
     */
    private class DigestGestureListener extends GestureDetector.SimpleOnGestureListener implements Animator.AnimatorListener {
        /**
         * Velocities are in pixels per second. Negative values mean upward movement, so the
         * threshold marks a fast upward fling.
         */
        private static final int DEFAULT_VELOCITY_UNITS = 1000;
        private static final int DEFAULT_FLING_THRESHOLD = -2000;
        private static final long DEFAULT_ANIMATION_DURATION = 200;
        private boolean mDidStartScroll = false;
        /**
         * Number of running animations that use this listener. While it is nonzero, scrolls and
         * snap-backs are ignored.
         */
        private volatile int mIsAnimating = 0;

        public boolean isAnimating() {
            return mIsAnimating != 0;
        }

        /**
         * A magnitude below absMin becomes 0, and one above absMax becomes ±absMax with the sign
         * kept. With min 50 and max 8000: 30 gives 0, -9000 gives -8000, and 400 stays 400.
         */
        private int clampMag(int value, int absMin, int absMax) {
            final int absValue = abs(value);
            if (absValue < absMin) {
                return 0;
            }
            if (absValue > absMax) {
                return value > 0 ? absMax : -absMax;
            }
            return value;
        }

        /**
         * Runs on release. It acts only if a drag actually started and no snap is running. The
         * card ends at the top padding when expanded, and at mScrollRange when collapsed, unless
         * it is the first card.
         */
        public boolean onSnapBack(MotionEvent e) {
            // If an animation is still going on there is nothing to do
            if (isAnimating() == false) {
                // Let's get the velocity and determine if we should expand the view or if we should
                // give up and leave it where it is
                if (mDidStartScroll) {
                    final ImageView v = getCurrentImageView();
                    // I'm going to assume we can grab a view here
                    final int currentIndex = getCurrentImageViewIndex();
                    mVelocityTracker.computeCurrentVelocity(DEFAULT_VELOCITY_UNITS, mMaxVelocity);
                    float yvel = mVelocityTracker.getYVelocity();
                    // The int cast drops fractions before clamping.
                    yvel = clampMag((int) yvel, (int) mMinVelocity, (int) mMaxVelocity);
                    int newY = getPaddingTop();
                    // Expands on an upward fling faster than 2000 px/s, or at any velocity below
                    // 9000 while the card's top is within 40% of the range. For example, with a
                    // range of 800 that means above 320 px.
                    if (yvel < DEFAULT_FLING_THRESHOLD || (yvel < 9000 && mScrollOffset < 0.4f)) {
                        // Okay we might need to animate the upper imageview path
                        if (currentIndex > 0) {
                            View prev = getChildAt(currentIndex - 1);
                            if (prev != null) {
                                // Scale down and fade out the previous view
                                prev.animate()
                                        .scaleX(0.9f)
                                        .scaleY(0.9f)
                                        .alpha(0.0f)
                                        .setDuration(DEFAULT_ANIMATION_DURATION)
                                        .setListener(null);
                            }
                        }
                        // Tell the handlers that we're expanding
                        mImageViewListener.onImageViewExpanded(v, currentIndex, yvel);
                    } else {
                        // Collapse back down
                        if (currentIndex > 0) {
                            // Bring the previous view back
                            View prev = getChildAt(currentIndex - 1);
                            if (prev != null) {
                                // Restore scaling and fade the previous view in
                                prev.animate()
                                        .scaleX(1.0f)
                                        .scaleY(1.0f)
                                        .alpha(1.0f)
                                        .setListener(null);
                            }
                            // The first card has nowhere to collapse to. For index 0, newY stays
                            // at the top padding and no collapse callback fires.
                            newY = (int) mScrollRange;
                            mImageViewListener.onImageViewCollapsed(v, currentIndex, yvel);
                        }
                    }
                    // Animate the larger view
                    v.animate()
                            .y(newY)
                            .setInterpolator(new DecelerateInterpolator())
                            .setDuration(DEFAULT_ANIMATION_DURATION)
                            .setListener(this);

                    // Update the layout
                    v.offsetTopAndBottom((int) (newY - v.getY()));
                    invalidate();
                }
            }
            // Reset the gesture detection flag
            mDidStartScroll = false;
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean handled = false;
            if (isAnimating() == false) {
                // get the current pager information
                final int childCount = mImageViewCount;
                ImageView v = getCurrentImageView();
                if (v == null) {
                    // If the view is null there is nothing to do
                    return false;
                }
                float newY = v.getTop() - distanceY;
                int currentIndex = getCurrentImageViewIndex();
                // Positive distanceY means the finger moved up. Zero is treated as up.
                final boolean didScrollUp = distanceY >= 0;

                // Add the event's point(s) to the motion tracker for velocity determination
                mVelocityTracker.addMovement(e2);

                // The first scroll of a gesture picks the card to drag. Moving up from a card
                // resting at y 0 takes the next card, and moving down from a card not at y 0 takes
                // the previous one. The index stays within [0, count - 1].
                if (mDidStartScroll == false) {
                    // This is a scroll gesture, make sure the scroll is not a flaky bad action
                    if (abs(e1.getY() - e2.getY()) < mDefaultTouchSlop) {
                        // We are not actually scrolling, let's send it to super
                        return false;
                    }
                    
                    // Setup for a scroll action, figure out if we can drag the view
                    mDidStartScroll = true;
                    
                    if (didScrollUp) {
                        // Figure out if we can scroll this one post or make the next post the on
                        if (v.getY() == 0.0f && currentIndex >= 0 && currentIndex < childCount - 1) {
                            // This is the one we're looking for
                            currentIndex++;
                        }
                    } else {
                        // If we're scrolling down then make sure we pull the previous view down
                        if (v.getY() != 0.0f && currentIndex > 0) {
                            // setCurrentImageViewIndex below runs even when the index is
                            // unchanged.
                            currentIndex--;
                        }
                    }

                    // Make sure we are not scrolling to the future
                    if (setCurrentImageViewIndex(currentIndex) == true) {
                        // Reset v and the expanded Y value
                        v = getCurrentImageView();
                        // Recomputed because the card may have changed.
                        newY = v.getTop() - distanceY;
                    } else {
                        // We can't start scrolling
                        return false;
                    }
                }

                // Fraction of the scroll range: 0 at the top and 1 at the collapsed position. For
                // example, newY 400 with a range of 800 gives 0.5. It can be negative or above 1.
                mScrollOffset = newY / mScrollRange;
                
                final int yOffset = v.getTop();
                final int previousMemeIndex = currentIndex - 1;
                float afterSlideDelta;

                // The first card may only move within mFirstScrollRange; the others may move
                // within the full height.
                if (currentIndex == 0) {
                    afterSlideDelta = mFirstScrollRange;
                } else {
                    afterSlideDelta = getHeight();
                }

                // The bound is checked against the top before this event's move, so one event can
                // carry the card past it.
                if (yOffset >= 0 && yOffset <= afterSlideDelta) {
                    // The view is within its allowed scroll range
                    if (previousMemeIndex != currentIndex && previousMemeIndex >= 0) {
                        // As the offset goes from 0 to 1, the card underneath grows from 0.9 to
                        // 1.0 scale and fades in, and its lift goes from -30 px to 0. At 0.5 it
                        // has scale 0.95, translationY -15 and alpha 0.5.
                        final float scaleOffset = 0.9f + (mScrollOffset / 10.0f);
                        final float renderOffset = -30.0f * max(mScrollOffset, 0.0f);
                        // Animate the previous guy's scale
                        final View prev = getChildAt(previousMemeIndex);
                        if (prev != null) {
                            // Animate the vertical, scaling and alpha update
                            prev.setTranslationY(-30.0f - renderOffset);
                            prev.setScaleX(scaleOffset);
                            prev.setScaleY(scaleOffset);
                            prev.setAlpha(mScrollOffset);
                        }
                    }
                    // Update the offset to follow finger target
                    v.offsetTopAndBottom((int) (-distanceY));
                    invalidate();
                    // The listener is called without a null check, so it must be set before the
                    // first drag. The third argument is mScrollOffset.
                    if (didScrollUp) {
                        mImageViewListener.onImageViewScrollUp(v, currentIndex, mScrollOffset);
                    } else {
                        mImageViewListener.onImageViewScrollDown(v, currentIndex, mScrollOffset);
                    }
                    handled = true;
                }
            }
            return handled;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Only taps above the scroll range count as presses
            final int eY = (int) e.getY();
            if (eY < mScrollRange) {
                final View v = getCurrentImageView();
                if (v != null) {
                    // Passes the add-order tag, which can differ from the child index.
                    mImageViewListener.onImageViewPress(v, (Integer) v.getTag());
                }
            }
            return false;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            // Android calls onAnimationEnd after a cancel as well, so the counter also drops for
            // cancelled snaps.
            mIsAnimating++;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            mIsAnimating--;
            // Notify the handler that this view settled
            mImageViewListener.onImageViewSettled(getPreviousImageViewIndex());
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.currentIndex = 0;
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Restoring goes through setCurrentImageViewIndex, so an index out of range for the
        // current children is ignored.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        setCurrentImageViewIndex(ss.currentIndex);
    }

    static class SavedState extends BaseSavedState {
        int currentIndex;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);

            try {
                currentIndex = in.readInt();
            } catch (IllegalArgumentException ex) {
                currentIndex = 0;
            }
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(currentIndex);
        }

        /**
         * Parcelable needs this to rebuild the state from a parcel.
         */
        public static final Creator<SavedState> CREATOR
                = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Each child is drawn inside its own saved canvas state, which is restored after it.
        final int save = canvas.save(Canvas.CLIP_SAVE_FLAG);
        boolean more;
        // Don't clip these views against the currently selected view
        View slideView = getCurrentImageView();
        // getTop is called on the current card for every other child, so a current card must exist
        // whenever there is more than one child.
        if (slideView != child) {
            canvas.getClipBounds(mTmpRect);
            mTmpRect.bottom = min(mTmpRect.bottom, slideView.getTop());
            more = super.drawChild(canvas, child, drawingTime);
        } else {
            // Now draw the thing we're sliding over the backs of
            more = super.drawChild(canvas, child, drawingTime);
        }
        // Restore
        canvas.restoreToCount(save);
        return more;
    }
}
