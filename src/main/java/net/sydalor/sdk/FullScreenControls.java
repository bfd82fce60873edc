/*
 * Supplies the full-screen control layout to the video ad player through VideoAdLayout. The caller
 * reads the layout id, inflates it and passes the root to onViewBound. onViewBound stores each
 * child view in a field, and the getters hand those stored views back. Each getter returns null
 * until onViewBound has run. Several getters return a view found under an id with a different
 * name; the comments at those getters say which one.
 */
package net.sydalor.sdk;

import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

class FullScreenControls implements VideoAdLayout {
    private TextureView videoView;
    private FrameLayout controlsWrapper;
    private TextView titleView;
    private TextView authorView;
    private TextView descriptionView;
    private Button learnMoreButton;
    private Button shareButton;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView endTimeView;
    private ImageButton playPauseButton;
    private ImageButton exitFullscreenButton;

    @Override
    public int getLayoutId() {
        return ResourceIds.LayoutIds.full_screen_custom_controls;
    }

    /**
     * This must run before any getter is used; any id missing from the inflated layout leaves its
     * field null.
     */
    @Override
    public void onViewBound(View view) {
        videoView = view.findViewById(ResourceIds.ViewIds.video);
        controlsWrapper = view.findViewById(ResourceIds.ViewIds.full_screen_media_controller_wrapper);
        titleView = view.findViewById(ResourceIds.ViewIds.title);
        authorView = view.findViewById(ResourceIds.ViewIds.author);
        descriptionView = view.findViewById(ResourceIds.ViewIds.description);
        learnMoreButton = view.findViewById(ResourceIds.ViewIds.learn_more);
        shareButton = view.findViewById(ResourceIds.ViewIds.share);
        progressBar = view.findViewById(ResourceIds.ViewIds.mediacontroller_progress);
        currentTimeView = view.findViewById(ResourceIds.ViewIds.current_time);
        endTimeView = view.findViewById(ResourceIds.ViewIds.end_time);
        shareButton = view.findViewById(ResourceIds.ViewIds.share);
        playPauseButton = view.findViewById(ResourceIds.ViewIds.play_pause);
        exitFullscreenButton = view.findViewById(ResourceIds.ViewIds.exit_fullscreen);
    }

    /**
     * Returns the landscape layout resource id as the placement value.
     */
    @Override
    public int getPlacementIndex() {
        return ResourceIds.LayoutIds.full_screen_custom_controls_landscape;
    }

    @Override
    public TextureView getVideoView() {
        return videoView;
    }

    @Override
    public FrameLayout getVideoContainer() {
        return controlsWrapper;
    }

    @Override
    public TextView getTitleView() {
        return titleView;
    }

    /**
     * Returns the view bound from the author id.
     */
    @Override
    public TextView getDescriptionView() {
        return authorView;
    }

    /**
     * Returns the view bound from the description id.
     */
    @Override
    public TextView getCaptionView() {
        return descriptionView;
    }

    @Override
    public Button getCtaButton() {
        return learnMoreButton;
    }

    /**
     * Returns the button bound from the share id.
     */
    @Override
    public Button getReplayButton() {
        return shareButton;
    }

    /**
     * This layout has no fullscreen toggle, so callers get null and must handle it.
     */
    @Override
    public ImageButton getFullscreenButton() {
        return null;
    }

    @Override
    public SeekBar getProgressBar() {
        return progressBar;
    }

    @Override
    public TextView getCurrentTimeView() {
        return currentTimeView;
    }

    @Override
    public TextView getDurationView() {
        return endTimeView;
    }

    @Override
    public ImageButton getPlayButton() {
        return playPauseButton;
    }

    /**
     * Returns the button bound from the exit-fullscreen id.
     */
    @Override
    public ImageButton getMuteButton() {
        return exitFullscreenButton;
    }
}
