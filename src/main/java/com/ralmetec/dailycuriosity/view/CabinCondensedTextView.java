/*
 * Text view whose three FontTextView asset hooks map the bold, italic and normal styles to font
 * files under fonts/.
 */
package com.ralmetec.dailycuriosity.view;

import android.content.Context;
import android.util.AttributeSet;

public class CabinCondensedTextView extends FontTextView {

    public CabinCondensedTextView(Context context) {
        super(context);
    }

    public CabinCondensedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CabinCondensedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected String getBoldFileAsset() {
        return "fonts/CabinCondensed-Bold.ttf";
    }

    /**
     * Italic returns the same regular file as normal, so italic text uses the upright regular
     * face.
     */
    @Override
    protected String getItalicFileAsset() {
        return "fonts/CabinCondensed-Regular.ttf";
    }

    @Override
    protected String getNormalFileAsset() {
        return "fonts/CabinCondensed-Regular.ttf";
    }
}
