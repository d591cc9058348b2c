/*
 * Posted to inferenceHandler by ProgressCountdownTimer; it moves enabling the capture button onto
 * the main thread through EnableButtonRunnable.
 */
package com.cyvizo.pet.activity.check;

public final class EnableButtonPoster implements Runnable {
    public final ProgressCountdownTimer timer;

    public EnableButtonPoster(final ProgressCountdownTimer timer) {
        this.timer = timer;
    }

    @Override
    public final void run() {
        this.timer.activity.runOnUiThread(new EnableButtonRunnable(this));
    }
}
