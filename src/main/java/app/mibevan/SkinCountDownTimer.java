/*
 * Adds 50 hundredths every 50 ms for one second to the skin screen's shared progressValue and
 * shows the value on that screen's bar and percent text.
 */
package app.mibevan;

import android.os.CountDownTimer;

import com.cyvizo.pet.activity.check.SkinCameraActivity;

/**
 * The skin counterpart of RetryCountDownTimer: runs once the server has answered and moves the
 * loading bar from 90 to 100 in one second, while the answer is shown or handed back.
 */
public final class SkinCountDownTimer extends CountDownTimer {
    public final SkinCameraActivity activity;

    public SkinCountDownTimer(SkinCameraActivity activity) {
        super(1000, 50);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // From 9000, twenty ticks of 50 reach 10000, and the min keeps it there.
        activity.progressValue = Math.min(activity.progressValue + 50, 10000);
        activity.loadingProgressBar.setProgress(activity.progressValue);
        activity.loadingPercentMent.setText(String.valueOf(activity.progressValue / 100));
    }

    @Override
    public void onFinish() {
        // Sets 10000 at the end even if fewer ticks ran.
        activity.progressValue = 10000;
        activity.loadingProgressBar.setProgress(activity.progressValue);
        activity.loadingPercentMent.setText(String.valueOf(activity.progressValue / 100));
    }
}
