/*
 * First step of a one-shot chain: on searchParentView's next layout it stores viewWidth,
 * viewHeight and baseWidth, unregisters itself, and registers UiScaleListener on circleOuter to do
 * the scaling.
 */
package com.cyvizo.pet.activity.check;

import android.view.ViewTreeObserver;

public final class InitialLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final EyeCameraActivity activity;

    public InitialLayoutListener(final EyeCameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onGlobalLayout() {
        this.activity.runOnUiThread(new Runnable() {

            @Override
            public final void run() {
                final EyeCameraActivity activity = InitialLayoutListener.this.activity;
                activity.viewWidth = activity.searchParentView.getWidth();
                activity.viewHeight = activity.searchParentView.getHeight();
                activity.baseWidth = activity.viewWidth;
            }
        });
        this.activity.searchParentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // runOnUiThread above runs at once on the main thread, so baseWidth is set before
        // UiScaleListener reads it.
        this.activity.circleOuter.getViewTreeObserver().addOnGlobalLayoutListener(new UiScaleListener(this));
    }
}
