/*
 * Text view that replaces its font with one loaded from assets, choosing the file by the requested
 * style. Subclasses change the family by overriding the three asset-name getters.
 */
package com.ralmetec.dailycuriosity.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextView extends TextView {
    public CustomTextView(Context context) {
        super(context);
        init();
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        Context c = getContext();
        String fontFileName = getNormalFileAsset();

        // Only exact BOLD or ITALIC match. BOLD_ITALIC and NORMAL both load the normal file, and
        // the tf argument is ignored.
        if (style == Typeface.BOLD) {
            fontFileName = getBoldFileAsset();
        }

        else if (style == Typeface.ITALIC) {
            fontFileName = getItalicFileAsset();
        }

        // createFromAsset loads the font file again on every call.
        super.setTypeface(Typeface.createFromAsset(c.getAssets(), fontFileName));
    }

    protected void init() {
        // Reapplies the style set by the XML attributes, so textStyle="bold" still picks the bold
        // file.
        Typeface currFontFace = getTypeface();
        setTypeface(currFontFace, currFontFace != null ? currFontFace.getStyle() : Typeface.NORMAL);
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
