/*
 * Button that swaps any typeface set on it for an asset font picked by style, and reapplies its
 * starting typeface at construction so that style goes through the same mapping.
 */
package com.ralmetec.dailycuriosity.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class OpenSansLightButton extends Button {

    public OpenSansLightButton(Context context) {
        super(context);
        initTypeface();
    }

    public OpenSansLightButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypeface();
    }

    public OpenSansLightButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTypeface();
    }

    private void initTypeface() {
        Typeface tf = getTypeface();
        // A null typeface counts as NORMAL and gets the light file.
        setTypeface(tf, tf != null ? tf.getStyle() : Typeface.NORMAL);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        Context c = getContext();
        // Style is matched exactly, so BOLD_ITALIC falls through to the light file; the file is
        // loaded from assets on each call.
        if (style == Typeface.BOLD) {
            super.setTypeface(Typeface.createFromAsset(c.getAssets(), "fonts/OpenSans-Bold.ttf"));
        } else if (style == Typeface.ITALIC) {
            super.setTypeface(Typeface.createFromAsset(c.getAssets(), "fonts/OpenSans-LightItalic.ttf"));
        } else {
            super.setTypeface(Typeface.createFromAsset(c.getAssets(), "fonts/OpenSans-Light.ttf"));
        }
    }
}
