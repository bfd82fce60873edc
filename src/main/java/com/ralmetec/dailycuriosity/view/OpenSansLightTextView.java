/*
 * Text view that maps FontTextView's bold, italic and normal hooks to a bold file, a light italic
 * file and a light file.
 */
package com.ralmetec.dailycuriosity.view;

import android.content.Context;
import android.util.AttributeSet;

public class OpenSansLightTextView extends FontTextView {

    public OpenSansLightTextView(Context context) {
        super(context);
    }

    public OpenSansLightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OpenSansLightTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * These are the same three paths that OpenSansLightButton loads directly in its setTypeface.
     */
    @Override
    protected String getBoldFileAsset() {
        return "fonts/OpenSans-Bold.ttf";
    }

    @Override
    protected String getItalicFileAsset() {
        return "fonts/OpenSans-LightItalic.ttf";
    }

    @Override
    protected String getNormalFileAsset() {
        return "fonts/OpenSans-Light.ttf";
    }

}
