/*
 * Text view that supplies FontTextView with a bold file and a regular file; italic and normal both
 * return the regular one.
 */
package com.ralmetec.dailycuriosity.view;

import android.content.Context;
import android.util.AttributeSet;

public class MontserratTextView extends FontTextView {

    public MontserratTextView(Context context) {
        super(context);
    }

    public MontserratTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MontserratTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected String getBoldFileAsset() {
        return "fonts/Montserrat-Bold.ttf";
    }

    /**
     * No italic file is referenced, so italic requests render upright.
     */
    @Override
    protected String getItalicFileAsset() {
        return "fonts/Montserrat-Regular.ttf";
    }

    @Override
    protected String getNormalFileAsset() {
        return "fonts/Montserrat-Regular.ttf";
    }

}
