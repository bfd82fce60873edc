/*
 * Nested scroll view that fans scroll changes out to listeners through an inner dispatcher
 * installed as its scroll-change listener, and scales fling velocity by two factors read from
 * remote config. setSlowFling picks which factor applies to forward flings. Listeners are cleared
 * when the view leaves the window.
 */
package com.ralmetec.dailycuriosity.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;

import com.ralmetec.dailycuriosity.util.RemoteConfigManager;

import java.util.concurrent.LinkedBlockingQueue;

public class ObservableNestedScrollView extends NestedScrollView {
    public static final String TAG = ObservableNestedScrollView.class.getSimpleName();

    /**
     * Installed in init as the view's OnScrollChangeListener; any other setOnScrollChangeListener
     * call would replace it and stop all ScrollListener callbacks.
     */
    private ScrollListenerDispatcher scrollDispatcher;
    private float minFling;
    private float maxFling;
    /**
     * The factor applied to forward flings; it starts at maxFling.
     */
    private float currentFling;

    public ObservableNestedScrollView(Context context) {
        super(context);
        init();
    }

    public ObservableNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ObservableNestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void addListener(ScrollListener listener) {
        if (!scrollDispatcher.hasListener(listener)) {
            scrollDispatcher.addListener(listener);
        }
    }

    /**
     * Returns true only if the listener was registered.
     */
    public boolean removeListener(ScrollListener listener) {
        return scrollDispatcher.removeListener(listener);
    }

    public void setSlowFling(boolean slowFling) {
        // With config values 0.4 and 0.8, slow mode gives 0.4 and normal mode gives 0.8.
        currentFling = slowFling ? minFling : maxFling;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        scrollDispatcher.clear();
    }

    private void init() {
        scrollDispatcher = new ScrollListenerDispatcher();
        setOnScrollChangeListener(scrollDispatcher);
        // Both factors are read once per view, so later config changes don't reach views that are
        // already built.
        minFling = (float) RemoteConfigManager.getInstance()
                .getRemoteConfig()
                .getDouble("daily_feed_min_fling");
        maxFling = (float) RemoteConfigManager.getInstance()
                .getRemoteConfig()
                .getDouble("daily_feed_max_fling");
        currentFling = maxFling;
    }

    // Forward flings are scaled by the current factor, backward flings always by the maximum
    @Override
    public void fling(int velocityY) {
        // Example with factors 0.4 and 0.8 in slow mode: 3000 becomes 1200 and -3000 becomes
        // -2400; zero goes to the else branch.
        if (velocityY > 0) {
            super.fling((int) (velocityY * currentFling));
        } else {
            super.fling((int) (velocityY * maxFling));
        }
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // Returns true without calling super, so a focus request through this path reaches no
        // child yet still reports as handled.
        return true;
    }

    public interface ScrollListener {
        void onScrolled(NestedScrollView scrollView, int x, int y, int oldX, int oldY);
    }

    /**
     * Inner class with its own queue; duplicate adds are ignored and notification follows
     * registration order.
     */
    class ScrollListenerDispatcher implements NestedScrollView.OnScrollChangeListener {
        /**
         * Weakly consistent iteration lets listeners be added or removed while a notification is
         * running.
         */
        private final LinkedBlockingQueue<ScrollListener> listeners;

        public ScrollListenerDispatcher() {
            this.listeners = new LinkedBlockingQueue<>();
        }

        public boolean hasListener(ScrollListener listener) {
            return listeners.contains(listener);
        }

        public void addListener(ScrollListener listener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public boolean removeListener(ScrollListener listener) {
            return listeners.remove(listener);
        }

        public void clear() {
            listeners.clear();
        }

        @Override
        public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
            notifyScrolled(v, scrollX, scrollY, oldScrollX, oldScrollY);
        }

        private void notifyScrolled(NestedScrollView scrollView, int x, int y, int oldX, int oldY) {
            for (ScrollListener listener : listeners) {
                listener.onScrolled(scrollView, x, y, oldX, oldY);
            }
        }
    }
}
