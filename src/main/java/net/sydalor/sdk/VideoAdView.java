/*
 * Lists what the video injector and manager read from an ad layout: its views, a date formatter
 * and a ready flag.
 */
package net.sydalor.sdk;

import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

public interface VideoAdView extends AdViewCallback
{
    public String formatDate(Date date);
    public void setAdReady(boolean ready);
    public View getContainerView();

    public TextureView getVideoView();
    public ImageView getPlayButton();
    public ImageView getReplayButton();
    public ImageView getOverlayView();
    /**
     * Title and body are written without null checks, so these two must return views.
     */
    public TextView getTitleView();
    public TextView getBodyView();
    public TextView getSponsorView();
    public ImageView getImageView();
    public TextView getDateView();

}
