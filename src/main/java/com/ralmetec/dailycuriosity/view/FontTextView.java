/*
 * Makes every FontTextView draw with a font loaded from the app's assets, choosing one of three
 * asset paths by the requested style. Each constructor calls applyTypeface, which feeds the
 * current style into the overridden setTypeface. Subclasses can change the paths by overriding the
 * three getters.
 */
package com.ralmetec.dailycuriosity.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Subclass of TextView that loads custom font at runtime.
 */
public class FontTextView extends TextView {


    public FontTextView(Context context) {
        super(context);
        applyTypeface();
    }


    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }


    public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTypeface();
    }


    /**
     * The passed Typeface is ignored and only style selects the asset: BOLD and ITALIC each get
     * their own file, and any other value, including BOLD_ITALIC, gets the normal one.
     */
    @Override
    public void setTypeface(Typeface tf, int style) {
        Context c = getContext();
        String fileAsset = null;
        if (style == Typeface.BOLD) {
            fileAsset = getBoldFileAsset();
        } else if (style == Typeface.ITALIC) {
            fileAsset = getItalicFileAsset();
        } else { //normal
            fileAsset = getNormalFileAsset();
        }
        Typeface font = Typeface.createFromAsset(c.getAssets(), fileAsset);
        super.setTypeface(font);
    }


    protected void applyTypeface() {
        Typeface tf = getTypeface();
        // With no typeface set, the style defaults to 0, which selects the normal font.
        int style = tf != null ? tf.getStyle() : 0;
        this.setTypeface(tf, style);
    }


    protected String getBoldFileAsset() {
        return "fonts/OpenSans-CondBold.ttf";
    }


    protected String getItalicFileAsset() {
        return "fonts/OpenSans-CondLightItalic.ttf";
    }


    protected String getNormalFileAsset() {
        return "fonts/OpenSans-CondLight.ttf";
    }
}
