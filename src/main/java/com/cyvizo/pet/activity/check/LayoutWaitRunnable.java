/*
 * When run, it registers DeferredSizeListener, so the DeferredSizeListener then DeepScaleListener
 * chain waits for searchParentView's next layout pass.
 */
package com.cyvizo.pet.activity.check;

public final class LayoutWaitRunnable implements Runnable {

    public final EyeCameraActivity activity;

    public LayoutWaitRunnable(final EyeCameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.searchParentView.getViewTreeObserver().addOnGlobalLayoutListener(new DeferredSizeListener(this));
    }
}
