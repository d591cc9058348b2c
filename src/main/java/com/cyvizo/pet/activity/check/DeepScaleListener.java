/*
 * Runs once, after DeferredSizeListener has stored baseWidth, on circleOuter's next layout; it
 * reaches the activity through DeferredSizeListener and its LayoutWaitRunnable.
 */
package com.cyvizo.pet.activity.check;

import android.view.ViewTreeObserver;

/**
 * Final one-shot step of the deferred chain: scales circleChildLayout so circleOuter spans 70% of
 * baseWidth.
 */
public final class DeepScaleListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final DeferredSizeListener listener;

    public DeepScaleListener(final DeferredSizeListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onGlobalLayout() {
        this.listener.listener.activity.runOnUiThread(new Runnable() {

            @Override
            public final void run() {
                final EyeCameraActivity activity = DeepScaleListener.this.listener.listener.activity;
                activity.circleOuterWidth = activity.circleOuter.getWidth();
                // Example: baseWidth 1000 and a circleOuter 500 pixels wide give a scale of 1000 *
                // 0.7 / 500 = 1.4.
                activity.scaleLayout(activity.circleChildLayout, activity.baseWidth * 0.7F / activity.circleOuterWidth);
            }
        });
        // Removed right after posting, so the scale is not recomputed on later layouts.
        this.listener.listener.activity.circleOuter.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
