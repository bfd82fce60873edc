/*
 * Text view that gives FontTextView a bold, an italic and a regular file of one family, with one
 * fixed path per style hook.
 */
package com.ralmetec.dailycuriosity.view;

import android.content.Context;
import android.util.AttributeSet;

public class MerriweatherTextView extends FontTextView {

    public MerriweatherTextView(Context context) {
        super(context);
    }

    public MerriweatherTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MerriweatherTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected String getBoldFileAsset() {
        return "fonts/Merriweather-Bold.ttf";
    }

    @Override
    protected String getItalicFileAsset() {
        return "fonts/Merriweather-Italic.ttf";
    }

    /**
     * Normal text gets the regular file here, while MerriweatherLightTextView uses a light face
     * for normal text.
     */
    @Override
    protected String getNormalFileAsset() {
        return "fonts/Merriweather-Regular.ttf";
    }
}
