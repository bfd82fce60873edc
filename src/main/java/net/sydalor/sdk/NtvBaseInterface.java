/*
 * Base for ad view holders: a layout id plus a hook that receives the parent view to bind.
 */
package net.sydalor.sdk;

import android.view.View;

public interface NtvBaseInterface {
    int getLayout();
    void bindViews(View parentView);
}
