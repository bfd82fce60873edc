/*
 * Callback a native ad layout implements; NativeAdInjector requires the title and body views,
 * treats the rest as optional, and calls setLoaded once they are filled.
 */
package net.sydalor.sdk;

import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

public interface NativeAdView extends AdViewCallback {
    TextView getTitleView();

    TextView getBodyView();

    TextView getSubtitleView();

    ImageView getPreviewImageView();

    ImageView getAuthorImageView();

    TextView getDateView();

    String formatDate(Date date);

    void setLoaded(boolean loaded);
}
