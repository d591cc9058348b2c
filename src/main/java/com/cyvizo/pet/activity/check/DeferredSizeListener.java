/*
 * Second step of the chain that LayoutWaitRunnable starts: on searchParentView's next layout it
 * stores viewWidth, viewHeight and baseWidth, unregisters itself, and registers DeepScaleListener
 * on circleOuter.
 */
package com.cyvizo.pet.activity.check;

import android.view.ViewTreeObserver;

public final class DeferredSizeListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final LayoutWaitRunnable listener;

    public DeferredSizeListener(final LayoutWaitRunnable listener) {
        this.listener = listener;
    }

    @Override
    public final void onGlobalLayout() {
        this.listener.activity.runOnUiThread(new Runnable() {

            @Override
            public final void run() {
                final EyeCameraActivity activity = DeferredSizeListener.this.listener.activity;
                activity.viewWidth = activity.searchParentView.getWidth();
                activity.viewHeight = activity.searchParentView.getHeight();
                activity.baseWidth = activity.viewWidth;
            }
        });
        this.listener.activity.searchParentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // Since onGlobalLayout runs on the main thread, the runOnUiThread block above executes at
        // once, so baseWidth is set before DeepScaleListener reads it.
        this.listener.activity.circleOuter.getViewTreeObserver().addOnGlobalLayoutListener(new DeepScaleListener(this));
    }
}
