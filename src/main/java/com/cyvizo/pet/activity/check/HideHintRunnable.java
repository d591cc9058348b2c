/*
 * Scheduled by CameraStateCallback 3000 ms after the fade-in; it clears the animation on
 * introCircle and sets it to GONE, so it leaves the layout.
 */
package com.cyvizo.pet.activity.check;

import android.view.View;

public final class HideHintRunnable implements Runnable {
    public final CameraStateCallback callback;

    public HideHintRunnable(final CameraStateCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        this.callback.activity.introCircle.clearAnimation();
        this.callback.activity.introCircle.setVisibility(View.GONE);
    }
}
