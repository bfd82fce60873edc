/*
 * Subclasses FontTextView and maps its normal, bold and italic asset hooks to three separate
 * OpenSans files under fonts/ in the app's assets.
 */
package com.ralmetec.dailycuriosity.view;

import android.content.Context;
import android.util.AttributeSet;

public class OpenSansTextView extends FontTextView {

    public OpenSansTextView(Context context) {
        super(context);
    }

    public OpenSansTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OpenSansTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected String getNormalFileAsset() {
        // Paths are relative to the assets root and use the same fonts/ prefix as the other two
        // hooks.
        return "fonts/OpenSans-Regular.ttf";
    }

    @Override
    protected String getBoldFileAsset() {
        return "fonts/OpenSans-Bold.ttf";
    }

    @Override
    protected String getItalicFileAsset() {
        return "fonts/OpenSans-Italic.ttf";
    }
}
