/*
 * Touch handling is split in two, sharing startY. onInterceptTouchEvent records the press and
 * takes the gesture from the child once it moves down past the touch slop while the child is at
 * its top. onTouchEvent then moves the child by the pulled distance, and on release either holds
 * it for the callback or resets it.
 */
package com.cyvizo.pet.vet.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import callback.PullRefreshCallback;

/**
 * A container whose content (its one child) can be pulled down from its top. Let go at least
 * 64 dp down, the content stays pulled while the callback refreshes, until finishRefresh;
 * a shorter pull springs back.
 */
public class FPullToRefreshView extends FrameLayout {
    /**
     * Downward moves up to this many pixels are left to the child, so taps and small jitters are
     * not taken as pulls.
     */
    private final int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    /**
     * In pixels: at density 3 this is 192.
     */
    private final float refreshDistance = 64 * getResources().getDisplayMetrics().density;
    private PullRefreshCallback callback;
    /**
     * Set on ACTION_DOWN by whichever of the two handlers sees it; all pull distances are measured
     * from it.
     */
    private float startY;

    public FPullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshCallback(PullRefreshCallback callback) {
        this.callback = callback;
    }

    /** Takes over a downward drag while the content is scrolled to its top. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startY = event.getY();
        }
        // canScrollVertically(-1) is false only when the child cannot scroll further up, so a list
        // that is scrolled down keeps its own scrolling.
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getY() - startY > touchSlop
                && !getChildAt(0).canScrollVertically(-1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Clamped at 0 so an upward drag never moves the content above its place; for ACTION_DOWN
        // the value is unused.
        float pulled = Math.max(0, event.getY() - startY);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // The content follows the finger one to one, with no resistance.
                getChildAt(0).setTranslationY(pulled);
                break;
            case MotionEvent.ACTION_UP:
                // With no callback set, even a long pull springs back.
                if (pulled >= refreshDistance && callback != null) {
                    // Held at exactly the refresh distance, not where the finger was lifted, until
                    // finishRefresh resets it.
                    getChildAt(0).setTranslationY(refreshDistance);
                    callback.onRefresh(this);
                } else {
                    finishRefresh();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                finishRefresh();
                break;
        }
        // Returning true for every action keeps the rest of the gesture coming here.
        return true;
    }

    /** Puts the content back in place. */
    public void finishRefresh() {
        // Needs a first child; only that child is moved, and any others stay put.
        getChildAt(0).setTranslationY(0);
    }
}
