/*
 * Text view whose FontTextView asset hooks pick a light face for normal text and a light italic
 * for italic, under fonts/.
 */
package com.ralmetec.dailycuriosity.view;

import android.content.Context;
import android.util.AttributeSet;

public class MerriweatherLightTextView extends FontTextView {

    public MerriweatherLightTextView(Context context) {
        super(context);
    }

    public MerriweatherLightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MerriweatherLightTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Bold maps to the regular-weight file, so bold text is only one step heavier than normal.
     */
    @Override
    protected String getBoldFileAsset() {
        return "fonts/Merriweather-Regular.ttf";
    }

    @Override
    protected String getItalicFileAsset() {
        return "fonts/Merriweather-LightItalic.ttf";
    }

    @Override
    protected String getNormalFileAsset() {
        return "fonts/Merriweather-Light.ttf";
    }
}
