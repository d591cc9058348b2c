/*
 * Runs on the main thread, reached through EnableButtonPoster and its timer, and re-enables the
 * activity's cameraCapture button.
 */
package com.cyvizo.pet.activity.check;

public final class EnableButtonRunnable implements Runnable {
    public final EnableButtonPoster poster;

    public EnableButtonRunnable(final EnableButtonPoster poster) {
        this.poster = poster;
    }

    @Override
    public final void run() {
        this.poster.timer.activity.cameraCapture.setEnabled(true);
    }
}
