/*
 * Static helpers that build a SimpleExoPlayer, each shorter overload filling in one default before
 * delegating: a DefaultRenderersFactory over the given context, then a DefaultLoadControl with its
 * default buffer settings.
 */
package tv.melsadex.android.exoplayer2;

import android.content.Context;

import tv.melsadex.android.exoplayer2.trackselection.TrackSelector;

public final class PlayerFactory {

    public static SimpleExoPlayer createPlayer(Context context,
                                  TrackSelector trackSelector) {
        return createPlayer(
                new DefaultRenderersFactory(context),
                trackSelector);
    }

    public static SimpleExoPlayer createPlayer(RenderersFactory renderersFactory,
                                  TrackSelector trackSelector) {
        return createPlayer(renderersFactory, trackSelector, new DefaultLoadControl());
    }

    public static SimpleExoPlayer createPlayer(RenderersFactory renderersFactory,
                                  TrackSelector trackSelector, LoadControl loadControl) {
        return new SimpleExoPlayer(renderersFactory, trackSelector, loadControl);
    }
}
