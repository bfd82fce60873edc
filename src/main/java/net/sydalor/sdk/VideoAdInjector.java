/*
 * Fills a video ad layout from an AdContent and wires up its playback. injectView inflates the
 * layout into the parent, binds it, fills the text and image views and marks the ad ready.
 * setupPlayback either starts muted autoplay through section.extras or leaves a play button that
 * starts playback with sound. showMuteButton lays a blinking button over the video, and the button
 * removes itself once the ad's sound is on.
 */
package net.sydalor.sdk;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.text.SimpleDateFormat;
import java.util.Locale;

class VideoAdInjector implements AdInjector
{
    protected VideoAdView adView;
    /**
     * Holds the poll loop of only the latest mute button; each showMuteButton call replaces it,
     * while earlier loops keep going through their own postDelayed calls.
     */
    static Runnable updateRunnable;

    VideoAdInjector(VideoAdView adView)
    {
        this.adView = adView;
    }

    @Override
    public AdViewCallback getView()
    {
        return adView;
    }

    @Override
    public void injectView(final ViewGroup parent, final AdContent adContent, final SectionState section)
    {
        // With attachToRoot true, inflate adds the layout to parent and returns parent itself. So
        // view is parent's first child, which is the new layout only when parent was empty.
        ViewGroup container = (ViewGroup) LayoutInflater
                .from(parent.getContext())
                .inflate(adView.getLayoutId(), parent, true);
        final View view = container.getChildAt(0);
        if (view == null)
        {
            // Returning here leaves the ad unbound and never marked ready.
            AdSdk.log("Error inflating view for NtvVideoAdInjector!");
            return;
        }
        // Binding first lets the getters below return this layout's views.
        adView.onViewBound(view);
        if (adView.getVideoView() != null)
        {
            // Playback is set up only when the layout has a video surface; otherwise the ad shows
            // as text and images alone.
            setupPlayback(section, adContent);
        }
        // Title and body views are used without a null check, so every layout must provide them;
        // the body shows the author, not the preview text.
        adView.getTitleView().setText(adContent.title);
        adView.getBodyView().setText(adContent.author);
        if (adView.getSponsorView() != null)
        {
            adView.getSponsorView().setText(adContent.previewText);
        }
        if (adView.getImageView() != null)
        {
            ViewUtils.loadResizedImage(adContent.authorImg, adView.getImageView(), AdContent.ScaleType.ASPECT_FIT, false);
        }
        if (adView.getDateView() != null)
        {
            String date = adView.formatDate(adContent.date);
            // A null from formatDate selects the fallback: a four-digit year, month and day joined
            // by hyphens, formatted with US locale digits.
            if (date == null)
            {
                date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(adContent.date);
            }
            adView.getDateView().setText(date);
        }
        // Marked ready only after every field above has been filled.
        adView.setAdReady(true);
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Without a video view there is nothing to play or track.
                if (adView.getVideoView() == null)
                    return;
                // An ad the manager already tracks counts as a headline click, which records
                // adHeadlineClick and rebinds this view. Otherwise the video is shown and a new
                // tracker starts with sound and records a click.
                if (section.extras.findTracker(adContent) != null)
                {
                    section.extras.onHeadlineClick(adContent, adView);
                }
                else
                {
                    adView.getVideoView().setVisibility(View.VISIBLE);
                    adView.getPlayButton().setVisibility(View.GONE);
                    section.extras.startTracking(adContent, adView, true, true, true);
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void setupPlayback(final SectionState section, final AdContent adContent)
    {

        // Looked up before startTracking, so it tells whether this ad was tracked before this
        // binding.
        final VideoAdController tracker = section.extras.findTracker(adContent);
        if (adView.getOverlayView() != null)
        {
            adView.getOverlayView().setVisibility(View.GONE);
        }
        // Autoplay ads and ads already tracked start playing muted with no click recorded; all
        // other ads wait for the play button.
        if (adContent.adType == AdContent.AdType.IN_FEED_AUTO_PLAY_VIDEO || tracker != null)
        {
            if (adView.getReplayButton() != null)
                adView.getReplayButton().setVisibility(View.GONE);

            if (adView.getVideoView() != null)
                adView.getVideoView().setVisibility(View.VISIBLE);

            section.extras.startTracking(adContent, adView, true, false, false);
            // Looked up again because startTracking may have just created the tracker, or returned
            // without one when the player could not be set up.
            final VideoAdController activeTracker = section.extras.findTracker(adContent);

            //Add mute button to container view
            ViewGroup container = (ViewGroup) adView.getContainerView();

            // The mute button is added unless the ad has played to completion; with no tracker it
            // is still added and keeps blinking.
            if (container != null && (activeTracker == null || !activeTracker.completed))
            {
                final ImageView imageView = new ImageView(container.getContext());
                // getVideoView is non-null here, since setupPlayback runs only when it is.
                showMuteButton(container, imageView, activeTracker, adView.getVideoView().getId());
            }

        }
        else
        {


            /*-----Normal Video Playback-----*/
            adView.getVideoView().setVisibility(View.INVISIBLE);//init state

            // The play button doubles as the preview: it shows the ad's preview image until
            // pressed.
            ViewUtils.loadResizedImage(adContent.previewImage, adView.getPlayButton(),
                    AdContent.ScaleType.ASPECT_FIT,
                    false);

            if (adView.getReplayButton() != null)
                adView.getReplayButton().setVisibility(View.VISIBLE);//init state

            adView.getPlayButton().setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Pressing starts tracking with sound and a recorded click, hides the replay
                    // button and shows the loading state over the container.
                    section.extras.startTracking(adContent, adView, true, true, true);
                    if (adView.getReplayButton() != null)
                        adView.getReplayButton().setVisibility(View.GONE);

                    ViewUtils.setLoadingState((ViewGroup) adView.getContainerView(), true);
                    if (adView.getVideoView() != null)
                        adView.getVideoView().setVisibility(View.VISIBLE);
                }
            });

        }
    }

    public static void showMuteButton(final ViewGroup container, final ImageView imageView, final VideoAdController tracker, final int videoId)
    {

        // RelativeLayout rules take effect only when container is a RelativeLayout. The 200 by 200
        // box is aligned to the video's bottom edge and the parent's end.
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(200, 200);

        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, videoId);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);

        imageView.setImageDrawable(container.getContext().getResources().getDrawable(ResourceIds.DrawableIds.mute));
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setLayoutParams(layoutParams);
        // Padding of left 0, top 100, right 100 and bottom 0 inside the 200 by 200 box leaves a
        // 100 by 100 area in its lower left, which FIT_XY stretches the image to fill.
        imageView.setPadding(0, 100, 100, 0);
        // The cast throws unless the mute drawable is an AnimationDrawable.
        final AnimationDrawable drawable = (AnimationDrawable) imageView.getDrawable();


        final int color = container.getContext().getResources().getColor(android.R.color.holo_blue_light);

        //Blinks the button tint.
        final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        // The tint is applied at full strength during the upper half of each leg and cleared
        // during the lower half.
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                float f = (float) animation.getAnimatedValue();
                // Math.round maps 0.49 to 0 and 0.5 to 1, so the tint switches at the midpoint of
                // the animated value.
                if (Math.round(f) == 0) imageView.setColorFilter(null);
                else imageView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        });
        // Each leg takes 1500 ms and reverses endlessly, so a full 0 to 1 to 0 cycle is 3000 ms.
        // It is cancelled when the button is detached or removed, and restarted on reattach.
        valueAnimator.setDuration(1500);
        valueAnimator.setRepeatMode(ValueAnimator.REVERSE);
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.start();
        imageView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
        {
            @Override
            public void onViewAttachedToWindow(View v)
            {
                if (!valueAnimator.isStarted()) valueAnimator.start();
            }

            @Override
            public void onViewDetachedFromWindow(View v)
            {
                valueAnimator.cancel();
            }
        });

        //starts the runnable that animates the button until sound is on, then removes it.
        updateRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Every 100 ms, while there is no tracker, the tracker is muted or its sound is
                // off, the frame animation keeps running. Once sound is on, both animations stop
                // and the button removes itself, ending the loop.
                if (tracker == null || tracker.isMuted() || !tracker.soundOn)
                {
                    drawable.start();
                    imageView.postDelayed(this, 100);
                }
                else
                {
                    drawable.stop();
                    valueAnimator.cancel();
                    container.removeView(imageView);
                }
            }
        };

        // addView throws if the view already has a parent, so the button is first detached from
        // any earlier one.
        if (imageView.getParent() != null)
        {
            ViewGroup parent = (ViewGroup) imageView.getParent();
            parent.removeView(imageView);
        }
        // The container's tag now holds this button, replacing any earlier tag.
        container.setTag(imageView);
        container.addView(imageView);
        // post runs the first check once the button is attached.
        imageView.post(updateRunnable);
    }
}
