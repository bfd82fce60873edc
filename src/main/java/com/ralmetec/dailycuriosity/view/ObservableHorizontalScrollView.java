/*
 * Horizontal scroll view that reports each scroll position change to registered listeners before
 * the superclass handles it. Each listener is kept once, in registration order, and all are
 * dropped when the view leaves the window.
 */
package com.ralmetec.dailycuriosity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import java.util.concurrent.LinkedBlockingQueue;

public class ObservableHorizontalScrollView extends HorizontalScrollView {
    public static final String TAG = ObservableHorizontalScrollView.class.getSimpleName();

    /**
     * Its iterator is weakly consistent, so a listener added during notification causes no
     * ConcurrentModificationException.
     */
    private final LinkedBlockingQueue<OnScrollListener> listeners;

    public ObservableHorizontalScrollView(Context context) {
        super(context);
        this.listeners = new LinkedBlockingQueue<OnScrollListener>();
        init();
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.listeners = new LinkedBlockingQueue<OnScrollListener>();
        init();
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.listeners = new LinkedBlockingQueue<OnScrollListener>();
        init();
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.listeners = new LinkedBlockingQueue<OnScrollListener>();
        init();
    }

    private void init() {
    }

    /**
     * Adding a listener that is already present does nothing; there is no remove method, so
     * listeners stay until detach.
     */
    public void addListener(OnScrollListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After a detach and reattach, listeners must be added again.
        listeners.clear();
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        // Listeners get the new and old offsets before super.onScrollChanged runs.
        notifyScrolled(this, x, y, oldX, oldY);

        super.onScrollChanged(x, y, oldX, oldY);
    }

    private void notifyScrolled(ObservableHorizontalScrollView scrollView, int x, int y, int oldX, int oldY) {
        // Listeners are called in the order they were added, all with this view as the source.
        for (OnScrollListener listener : listeners) {
            listener.onScrolled(scrollView, x, y, oldX, oldY);
        }
    }

    public interface OnScrollListener {
        void onScrolled(ObservableHorizontalScrollView scrollView, int x, int y, int oldX, int oldY);
    }

}
