/*
 * CustomTextView variant whose normal and bold styles both load the Merriweather bold file and
 * whose italic style loads the bold italic file, so its text is always drawn bold.
 */
package com.ralmetec.dailycuriosity.view;

import android.content.Context;
import android.util.AttributeSet;

public class MerriweatherBoldTextView extends CustomTextView {
    public MerriweatherBoldTextView(Context context) {
        super(context);
    }

    public MerriweatherBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MerriweatherBoldTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected String getBoldFileAsset() {
        return "fonts/Merriweather-Bold.ttf";
    }

    @Override
    protected String getItalicFileAsset() {
        return "fonts/Merriweather-BoldItalic.ttf";
    }

    @Override
    protected String getNormalFileAsset() {
        return "fonts/Merriweather-Bold.ttf";
    }
}
