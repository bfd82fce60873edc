/*
 * Scales its drawable to fill the view without distortion, keeping the bottom-left corner fixed
 * and cropping the top or right edge. It uses the matrix scale type and recomputes the matrix
 * whenever the view's frame is set, so the crop follows every size change.
 */
package com.ralmetec.dailycuriosity.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BottomCropImageView extends ImageView {

    public BottomCropImageView(Context context) {
        super(context);
        setupScaleType();
    }

    public BottomCropImageView(Context context, AttributeSet attrs){
        super(context, attrs);
        setupScaleType();
    }

    public BottomCropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupScaleType();
    }

    private void setupScaleType() {
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        Matrix matrix = getImageMatrix();

        Drawable drawable = getDrawable();
        if (drawable != null) {
            int viewWidth = (r - l) - getPaddingLeft() - getPaddingRight();
            int viewHeight = (b - t) - getPaddingTop() - getPaddingBottom();
            int drawableWidth = drawable.getIntrinsicWidth();
            int drawableHeight = drawable.getIntrinsicHeight();

            float scaleFactor;

            // Compares aspect ratios by cross-multiplying. A 200×100 drawable in a 100×100 view
            // gives 20000 > 10000, so it scales by height with factor 1.0, and the right half is
            // cropped.
            if (drawableWidth * viewHeight > drawableHeight * viewWidth) {
                scaleFactor = (float) viewHeight / (float) drawableHeight;
            } else {
                scaleFactor = (float) viewWidth / (float) drawableWidth;
            }

            // Selects the bottom strip of the drawable, one view in size after scaling. A 100×200
            // drawable in a 100×100 view scales by width with factor 1.0, and the source spans y
            // 100 to 200, its lower half.
            RectF sourceRect = new RectF(0, drawableHeight - ((float) viewHeight / scaleFactor), (float) viewWidth / scaleFactor, drawableHeight);
            RectF destRect = new RectF(0, 0, viewWidth, viewHeight);
            matrix.setRectToRect(sourceRect, destRect, Matrix.ScaleToFit.FILL);
            setImageMatrix(matrix);
        }

        // Matrix is set before super.setFrame so the first layout already draws with the crop.
        return super.setFrame(l, t, r, b);
    }
}
