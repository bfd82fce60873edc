/*
 * Decides when a media player should keep loading and when it may start playing, from the buffered
 * duration in microseconds and the bytes allocated. The lifecycle callbacks all funnel into reset,
 * while onTracksSelected sets a byte target on the shared allocator. shouldContinueLoading
 * combines a duration band (below min, between min and max, above max) with that byte target and a
 * sticky buffering flag. Whenever the flag flips it registers or unregisters loading with an
 * optional priority task manager.
 */
package tv.melsadex.android.exoplayer2;

import tv.melsadex.android.exoplayer2.source.TrackGroupArray;
import tv.melsadex.android.exoplayer2.trackselection.TrackSelectionArray;
import tv.melsadex.android.exoplayer2.upstream.Allocator;
import tv.melsadex.android.exoplayer2.upstream.DefaultAllocator;
import tv.melsadex.android.exoplayer2.util.PriorityTaskManager;
import tv.melsadex.android.exoplayer2.util.Util;

public final class DefaultLoadControl implements LoadControl {

    private static final int BUFFER_STATE_HIGH = 0;
    private static final int BUFFER_STATE_NORMAL = 1;
    private static final int BUFFER_STATE_LOW = 2;

    private final DefaultAllocator allocator;
    private final long minBufferUs;
    private final long maxBufferUs;
    private final long bufferForPlaybackUs;
    private final long bufferForPlaybackAfterRebufferUs;
    private final PriorityTaskManager priorityTaskManager;

    private int targetBufferSize;
    /**
     * Kept across calls so that, inside the normal band, loading that is already running continues
     * until the byte target is reached.
     */
    private boolean buffering;

    public DefaultLoadControl() {
        this(new DefaultAllocator(true, 65536));
    }

    public DefaultLoadControl(DefaultAllocator allocator) {
        this(allocator,
                15000,
                30000,
                2500,
                5000);
    }

    public DefaultLoadControl(DefaultAllocator allocator, int minBufferMs, int maxBufferMs,
                              long bufferForPlaybackMs, long bufferForPlaybackAfterRebufferMs) {
        this(allocator, minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs, null);
    }

    public DefaultLoadControl(DefaultAllocator allocator, int minBufferMs, int maxBufferMs,
                              long bufferForPlaybackMs, long bufferForPlaybackAfterRebufferMs, PriorityTaskManager priorityTaskManager) {
        this.allocator = allocator;
        // Multiplying by a long keeps the products from overflowing int; the defaults give
        // 15,000,000 µs minimum and 30,000,000 µs maximum.
        minBufferUs = minBufferMs * 1000L;
        maxBufferUs = maxBufferMs * 1000L;
        bufferForPlaybackUs = bufferForPlaybackMs * 1000L;
        bufferForPlaybackAfterRebufferUs = bufferForPlaybackAfterRebufferMs * 1000L;
        this.priorityTaskManager = priorityTaskManager;
    }

    @Override
    public void onPrepared() {
        reset(false);
    }

    @Override
    public void onTracksSelected(Renderer[] renderers, TrackGroupArray trackGroups,
                  TrackSelectionArray trackSelections) {
        // The target is the sum of default buffer sizes for each renderer whose slot has a
        // selection; slots with a null selection add nothing.
        targetBufferSize = 0;
        for (int i = 0; i < renderers.length; i++) {
            if (trackSelections.get(i) != null) {
                targetBufferSize += Util.getDefaultBufferSize(renderers[i].getTrackType());
            }
        }
        allocator.setTargetBufferSize(targetBufferSize);
    }

    @Override
    public void onStopped() {
        reset(true);
    }

    @Override
    public void onReleased() {
        reset(true);
    }

    @Override
    public Allocator getAllocator() {
        return allocator;
    }

    @Override
    public boolean shouldStartPlayback(long bufferedDurationUs, boolean playing) {
        // The playing flag selects the after-rebuffer threshold (5,000,000 µs by default, instead
        // of 2,500,000 µs), and a non-positive threshold allows an immediate start.
        long minBufferDurationUs = playing ? bufferForPlaybackAfterRebufferUs : bufferForPlaybackUs;
        return minBufferDurationUs <= 0 || bufferedDurationUs >= minBufferDurationUs;
    }

    @Override
    public boolean shouldContinueLoading(long bufferedDurationUs) {
        int bufferTimeState = getBufferState(bufferedDurationUs);
        boolean targetBufferSizeReached = allocator.getTotalBytesAllocated() >= targetBufferSize;
        boolean wasBuffering = buffering;
        // With the defaults, 10 s buffered is LOW, so loading runs. At 20 s (NORMAL) loading
        // continues only if it was already on and the allocator holds fewer bytes than the target,
        // and past 30 s it stops. Once stopped within NORMAL, it stays stopped until the buffer
        // drops below 15 s.
        buffering =
                bufferTimeState == BUFFER_STATE_LOW
                        || (bufferTimeState == BUFFER_STATE_NORMAL && buffering && !targetBufferSizeReached);
        // Acting only on a change of state keeps each add paired with exactly one remove.
        if (priorityTaskManager != null && buffering != wasBuffering) {
            if (buffering) {
                priorityTaskManager.add(0);
            } else {
                priorityTaskManager.remove(0);
            }
        }
        return buffering;
    }

    private int getBufferState(long bufferedDurationUs) {
        return (bufferedDurationUs > maxBufferUs) ? BUFFER_STATE_HIGH
                : (bufferedDurationUs < minBufferUs) ? BUFFER_STATE_LOW : BUFFER_STATE_NORMAL;
    }

    /**
     * Clears the byte target and the buffering flag, unregistering from the task manager if
     * loading was active. Only stop and release also reset the allocator; onPrepared leaves it as
     * it is.
     */
    private void reset(boolean acceptingRequests) {
        targetBufferSize = 0;
        if (priorityTaskManager != null && buffering) {
            priorityTaskManager.remove(0);
        }
        buffering = false;
        if (acceptingRequests) {
            allocator.reset();
        }
    }
}
