/*
 * Turns one file's own download percent into an overall percent and writes it to the eye screen's
 * loading bar and label. It reaches the screen through the task's context, so that context must be
 * an EyeCameraActivity.
 */
package com.cyvizo.pet.activity.check;

/**
 * Shows the model download progress on the loading view. Each of the four files takes a quarter:
 * the file's start offset plus a quarter of its own 0 to 100.
 */
public final class DownloadProgressRunnable implements Runnable {
    public final EyeCameraActivity.DownloadModelTask task;
    public final int startProgress;
    public final int progress;

    public DownloadProgressRunnable(final EyeCameraActivity.DownloadModelTask task, final int startProgress, final int progress) {
        this.task = task;
        this.startProgress = startProgress;
        this.progress = progress;
    }

    @Override
    public final void run() {
        final EyeCameraActivity activity = (EyeCameraActivity) this.task.context;
        // Integer division drops the remainder: a file starting at 50 that is at 70 gives 50 + 17
        // = 67.
        final int total = this.startProgress + this.progress / 4;
        // The bar gets a hundredfold value, so 67 sets 6700 while the label reads 67.
        activity.loadingProgress.setProgress(total * 100);
        activity.loadingPercentText.setText(String.valueOf(total));
    }
}
