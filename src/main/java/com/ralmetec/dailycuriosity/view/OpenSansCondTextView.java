/*
 * Text view that gives FontTextView a condensed bold file for bold, and condensed light files for
 * italic and normal text.
 */
package com.ralmetec.dailycuriosity.view;

import android.content.Context;
import android.util.AttributeSet;

public class OpenSansCondTextView extends FontTextView {

    public OpenSansCondTextView(Context context) {
        super(context);
    }

    public OpenSansCondTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OpenSansCondTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected String getBoldFileAsset() {
        return "fonts/OpenSans-CondBold.ttf";
    }

    @Override
    protected String getItalicFileAsset() {
        return "fonts/OpenSans-CondLightItalic.ttf";
    }

    /**
     * Normal text uses the light weight, so the only heavier face is the bold one.
     */
    @Override
    protected String getNormalFileAsset() {
        return "fonts/OpenSans-CondLight.ttf";
    }

}
