/*
 * Interface exposing a layout id and a hook that receives a View.
 */
package net.sydalor.sdk;

import android.view.View;

public interface AdViewCallback {

    void onViewBound(View view);

    int getLayoutId();
}
