/*
 * Button that always uses a Montserrat font loaded from assets: the bold file for BOLD, the
 * regular file for any other style.
 */
package com.ralmetec.dailycuriosity.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class MontserratButton extends Button {
    public MontserratButton(Context context) {
        super(context);
        applyTypeface();
    }

    public MontserratButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }

    public MontserratButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTypeface();
    }

    private void applyTypeface() {
        Typeface currFontFace = getTypeface();
        // Constructors run this after the XML attributes are applied, so a bold textStyle from the
        // layout keeps the bold file.
        setTypeface(currFontFace, currFontFace != null ? currFontFace.getStyle() : Typeface.NORMAL);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        Context context = this.getContext();

        // Compared by equality, so BOLD_ITALIC falls through to the regular file.
        if (style == Typeface.BOLD) {
            super.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-Bold.ttf"));
        }

        else {
            super.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-Regular.ttf"));
        }
    }
}
