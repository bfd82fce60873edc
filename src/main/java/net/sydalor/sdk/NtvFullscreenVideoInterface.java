/*
 * Contract for a fullscreen video player view. It exposes the playback surface, play/pause and
 * seek controls, time labels, the exit, info, share and learn-more buttons, and the ad text
 * labels. It adds a separate layout for landscape orientation beside getLayout.
 */
package net.sydalor.sdk;

import android.view.TextureView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

public interface NtvFullscreenVideoInterface extends NtvBaseInterface {
    TextureView getTextureView();

    ImageButton getPlayPauseButton();
    TextView getCurrentTimeView();
    TextView getDurationTimeView();
    SeekBar getSeekBar();

    FrameLayout getMediaControllerWrapper();

    ImageButton getExitButton();
    ImageButton getInfoButton();
    Button getShareButton();
    Button getLearnMoreButton();

    TextView getTitleLabel();
    TextView getAuthorLabel();
    TextView getPreviewTextLabel();

    /**
     * Used in place of getLayout when the screen is in landscape orientation.
     */
    int getLandscapeLayout();

}
