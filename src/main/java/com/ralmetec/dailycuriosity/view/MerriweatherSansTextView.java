/*
 * Text view that maps FontTextView's bold, italic and normal asset hooks to three separate files
 * of one family under fonts/, each returned as a fixed path.
 */
package com.ralmetec.dailycuriosity.view;

import android.content.Context;
import android.util.AttributeSet;

public class MerriweatherSansTextView extends FontTextView {

    public MerriweatherSansTextView(Context context) {
        super(context);
    }

    public MerriweatherSansTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MerriweatherSansTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected String getBoldFileAsset() {
        return "fonts/MerriweatherSans-Bold.ttf";
    }

    @Override
    protected String getItalicFileAsset() {
        return "fonts/MerriweatherSans-Italic.ttf";
    }

    /**
     * These are the same three files that NativoByLineView returns.
     */
    @Override
    protected String getNormalFileAsset() {
        return "fonts/MerriweatherSans-Regular.ttf";
    }
}
