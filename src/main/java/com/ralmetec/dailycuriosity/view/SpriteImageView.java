/*
 * Shows one frame of a strip drawable whose frames are stacked along one axis, using ImageView's
 * matrix scale type. Each draw rebuilds the image matrix: it scales the drawable to fit the view,
 * then shifts it by the current step times the scaled frame size. The step lives in an
 * AtomicInteger, and every change goes through setStep, which calls postInvalidate. setTotalSteps
 * has to run after the drawable is set, because the frame size is taken from it.
 */
package com.ralmetec.dailycuriosity.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Simple ImageView that presents a drawable as a sprite. Users are expected to use setStep to
 * change the currently displayed portion of the image, so that the UI can be animated.
 */
public class SpriteImageView extends ImageView {

    public static final String TAG = "SpriteImageView";

    // frames are stacked top to bottom in the drawable
    private static final int ORIENTATION_VERTICAL = 0;

    /**
     * Index of the shown frame, 0 to totalSteps - 1, changed only through setStep, the step
     * helpers or a restore.
     */
    private final AtomicInteger currentStep = new AtomicInteger(0);
    private int orientation;
    private volatile int totalSteps;
    /**
     * Frame size in unscaled drawable pixels along the strip's axis; zero until setTotalSteps runs
     * with a drawable present.
     */
    private volatile float stepOffset;

    public SpriteImageView(final Context context) {
        super(context);
        initialize();
    }

    public SpriteImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public SpriteImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Wraps the superclass state in a Bundle together with the sprite fields; the keys must
        // match those read in onRestoreInstanceState.
        Parcelable parcelable = super.onSaveInstanceState();
        Bundle state = new Bundle();
        state.putParcelable("superState", parcelable);
        state.putInt("orientation", orientation);
        state.putInt("stepCount", totalSteps);
        state.putFloat("stepOffset", stepOffset);
        state.putInt("currentStep", currentStep.get());
        return state;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        Parcelable parcelable = state;
        // Anything other than a Bundle passes to the superclass unchanged, and the sprite fields
        // keep their current values.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            parcelable = bundle.getParcelable("superState");
            orientation = bundle.getInt("orientation");
            totalSteps = bundle.getInt("stepCount");
            stepOffset = bundle.getFloat("stepOffset");
            currentStep.set(bundle.getInt("currentStep"));
        }

        super.onRestoreInstanceState(parcelable);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reapplies the current or restored step so the view redraws on that frame once attached.
        setStep(currentStep.get());
    }

    public int getOrientation() {
        return orientation;
    }

    public int getTotalSteps() {
        return totalSteps;
    }

    /**
     * Any value other than ORIENTATION_VERTICAL is treated as horizontal. Set it before
     * setTotalSteps, since the frame size is read along this axis.
     */
    public void setOrientation(final int orientation) {
        this.orientation = orientation;
    }

    public void setTotalSteps(final int totalSteps) {
        this.totalSteps = totalSteps;

        Drawable drawable = getDrawable();
        if (drawable != null) {
            int sourceSize = this.orientation == ORIENTATION_VERTICAL
                    ? drawable.getIntrinsicHeight()
                    : drawable.getIntrinsicWidth();
            // With no drawable, stepOffset keeps its old value. A totalSteps of zero with a
            // drawable throws ArithmeticException, since both operands are ints.
            this.stepOffset = sourceSize / this.totalSteps;
        }
    }

    public boolean setStep(final int step) {
        // Valid steps are 0 to totalSteps - 1. An invalid step keeps the current one but
        // still redraws.
        boolean isValidStep = step >= 0 && step < totalSteps;
        if (isValidStep) {
            currentStep.set(step);
        }
        postInvalidate();
        return isValidStep;
    }

    public boolean hasNextStep() {
        // With 24 steps this is true for frames 0 through 22.
        return currentStep.get() < totalSteps - 1;
    }

    public boolean hasPreviousStep() {
        return currentStep.get() > 0;
    }

    public boolean nextStep() {
        if (!hasNextStep()) {
            return false;
        }
        return setStep(currentStep.incrementAndGet());
    }

    public boolean previousStep() {
        if (!hasPreviousStep()) {
            return false;
        }
        return setStep(currentStep.decrementAndGet());
    }

    public void reset() {
        setStep(0);
    }

    public void goToEnd() {
        // With the default single step this is frame 0, the same as reset.
        setStep(totalSteps - 1);
    }

    private void initialize() {
        orientation = ORIENTATION_VERTICAL;
        // The defaults of one step and no offset show the image unshifted from its top or left
        // edge.
        totalSteps = 1;
        stepOffset = 0;
        setAdjustViewBounds(true);
        // With MATRIX, the image matrix set in updateMatrix alone places and scales the drawable.
        setScaleType(ScaleType.MATRIX);
    }

    private void updateMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }

        final int step = currentStep.get();
        final int drawableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final int drawableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        final int solidWidth = drawable.getIntrinsicWidth();
        final int solidHeight = drawable.getIntrinsicHeight();

        // scale to fit
        float scaleToFit;
        // Compares aspect ratios without dividing. Example: a 100 × 100 content area and a 50 ×
        // 1200 strip give 5000 against 120000, so scaling goes by width, 100 / 50 = 2.
        if (solidWidth * drawableHeight > solidHeight * drawableWidth) {
            scaleToFit = (float) drawableHeight / (float) solidHeight;
        } else {
            scaleToFit = (float) drawableWidth / (float) solidWidth;
        }

        // scale and offset matrix
        Matrix matrix = getImageMatrix();
        // In that example a frame is 1200 / 24 = 50 px, so step 3 shifts by 50 × 2 × 3 = 300 px,
        // and each frame fills the 100 px height.
        final float totalOffset = stepOffset * scaleToFit * step; // scale the offset to the scaleToFit value

        // setScale replaces whatever the matrix held, and postTranslate applies after scaling,
        // which is why the offset was already multiplied by scaleToFit.
        matrix.setScale(scaleToFit, scaleToFit);
        if (orientation == ORIENTATION_VERTICAL) {
            matrix.postTranslate(0, -totalOffset);
        } else {
            matrix.postTranslate(-totalOffset, 0);
        }

        setImageMatrix(matrix);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Rebuilding the matrix here means changes of size, padding or step all take effect on the
        // next draw without separate hooks.
        updateMatrix();
        super.onDraw(canvas);
    }
}
