/*
 * Reached through ViewSizeListener, which stores baseWidth directly on the main thread before
 * registering this listener, so the ratio uses that width.
 */
package com.cyvizo.pet.activity.check;

import android.view.ViewTreeObserver;

/**
 * One-shot step after ViewSizeListener: scales circleChildLayout so circleOuter takes 70% of
 * baseWidth.
 */
public final class PreviewScaleListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final ViewSizeListener listener;

    public PreviewScaleListener(final ViewSizeListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onGlobalLayout() {
        this.listener.activity.runOnUiThread(new Runnable() {

            @Override
            public final void run() {
                final EyeCameraActivity activity = PreviewScaleListener.this.listener.activity;
                activity.circleOuterWidth = activity.circleOuter.getWidth();
                // Example: baseWidth 720 and a circleOuter 360 wide give 720 * 0.7 / 360 = 1.4;
                // with a circleOuter 600 wide the scale is 0.84.
                activity.scaleLayout(activity.circleChildLayout, activity.baseWidth * 0.7F / activity.circleOuterWidth);
            }
        });
        // Removed after one pass, so later layouts keep the first scale.
        this.listener.activity.circleOuter.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
