/*
 * Subclasses FontTextView and returns the same semibold OpenSans file from all three asset hooks
 * (normal, bold and italic), so whichever hook the base class consults yields one face.
 */
package com.ralmetec.dailycuriosity.view;

import android.content.Context;
import android.util.AttributeSet;

public class OpenSansSemiboldTextView extends FontTextView {

    public OpenSansSemiboldTextView(Context context) {
        super(context);
    }

    public OpenSansSemiboldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OpenSansSemiboldTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected String getNormalFileAsset() {
        // Changing this path alone leaves the bold and italic hooks on the old file; all three
        // returns have to move together.
        return "fonts/OpenSans-Semibold.ttf";
    }

    @Override
    protected String getBoldFileAsset() {
        return "fonts/OpenSans-Semibold.ttf";
    }

    @Override
    protected String getItalicFileAsset() {
        return "fonts/OpenSans-Semibold.ttf";
    }
}
