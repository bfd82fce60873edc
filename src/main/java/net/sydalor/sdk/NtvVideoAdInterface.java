/*
 * Contract for an in-feed video ad view holder. It exposes the text and image views, a TextureView
 * for playback, play and restart controls and the root view, plus date formatting and a switch for
 * the sponsored markers.
 */
package net.sydalor.sdk;

import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

/**
 * Interface for video ads.
 * Provides access to the UI elements of an ad.
 */
public interface NtvVideoAdInterface extends NtvBaseInterface {
    TextView getTitleLabel();
    TextView getAuthorLabel();
    TextView getDateLabel();
    ImageView getAuthorImageView();
    TextView getPreviewTextLabel();
    ImageView getPreviewImage();
    TextureView getTextureView();
    ImageView getPlayButton();
    ImageView getRestartButton();
    View getRootView();
    String formatDate(Date date);

    void displaySponsoredIndicators(boolean bool);
}
