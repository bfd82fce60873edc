/*
 * Callback a video ad layout implements, exposing its container, texture surface, playback
 * buttons, seek bar and time labels, together with its placement index and layout resource id.
 */
package net.sydalor.sdk;

import android.view.TextureView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

public interface VideoAdLayout extends AdViewCallback {
    FrameLayout getVideoContainer();

    TextView getTitleView();

    TextView getDescriptionView();

    TextView getCaptionView();

    Button getCtaButton();

    ImageButton getPlayButton();

    ImageButton getMuteButton();

    Button getReplayButton();

    ImageButton getFullscreenButton();

    TextureView getVideoView();

    SeekBar getProgressBar();

    TextView getCurrentTimeView();

    TextView getDurationView();

    int getPlacementIndex();

    @Override
    int getLayoutId();
}
