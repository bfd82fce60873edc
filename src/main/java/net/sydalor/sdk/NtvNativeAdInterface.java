package net.sydalor.sdk;

import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

/**
 * Interface for native ads.
 * Provides access to the UI elements of an ad.
 */
public interface NtvNativeAdInterface extends NtvBaseInterface {

    /**
     * Returns the ad's title.
     */
    TextView getTitleLabel();

    /**
     * Returns the ad's author.
     */
    TextView getAuthorLabel();

    /**
     * Returns the ad's date.
     */
    TextView getDateLabel();

    /**
     * Returns an ImageView for the ad's author image.
     */
    ImageView getAuthorImageView();

    /**
     * Returns the ad text.
     */
    TextView getPreviewTextLabel();

    /**
     * Returns the Image for the ad.
     */
    ImageView getPreviewImageView();

    /**
     * Toggle visibility of sponsored indicators.
     */
    void displaySponsoredIndicators(boolean bool);

    /**
     * Returns a formatted string for the ad date.
     */
    String formatDate(Date date);
}
