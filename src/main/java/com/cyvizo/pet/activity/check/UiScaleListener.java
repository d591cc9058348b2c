/*
 * Reads baseWidth, which InitialLayoutListener sets at once through runOnUiThread on the main
 * thread just before it registers this listener.
 */
package com.cyvizo.pet.activity.check;

import android.view.ViewTreeObserver;

/**
 * One-shot listener that scales circleChildLayout so circleOuter spans 70% of baseWidth. Registered
 * by InitialLayoutListener.
 */
public final class UiScaleListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final InitialLayoutListener listener;

    public UiScaleListener(final InitialLayoutListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onGlobalLayout() {
        this.listener.activity.runOnUiThread(new Runnable() {

            @Override
            public final void run() {
                final EyeCameraActivity activity = UiScaleListener.this.listener.activity;
                activity.circleOuterWidth = activity.circleOuter.getWidth();
                // Example: baseWidth 1080 and a circleOuter 540 wide give a scale of 1080 * 0.7 /
                // 540 = 1.4.
                activity.scaleLayout(activity.circleChildLayout, activity.baseWidth * 0.7F / activity.circleOuterWidth);
            }
        });
        // Unregistering after one pass keeps the scale from being recomputed on later layouts.
        this.listener.activity.circleOuter.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
