/*
 * Adds 50 hundredths every 50 ms for one second to the eye screen's shared progressValue and shows
 * the value on that screen's bar and percent text.
 */
package app.mibevan;

import android.os.CountDownTimer;

import com.cyvizo.pet.activity.check.EyeCameraActivity;

/**
 * Runs once the server has answered: moves the loading bar from 90 to 100 in one second, while the
 * answer is shown or handed back.
 */
public final class RetryCountDownTimer extends CountDownTimer {
    public final EyeCameraActivity activity;

    public RetryCountDownTimer(EyeCameraActivity activity) {
        super(1000, 50);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // The cap of 10000 means extra ticks, or a start above 9000, never push the bar past 100.
        activity.progressValue = Math.min(activity.progressValue + 50, 10000);
        activity.loadingProgress.setProgress(activity.progressValue);
        activity.loadingPercentText.setText(String.valueOf(activity.progressValue / 100));
    }

    @Override
    public void onFinish() {
        // Pins 100 at the end whatever number of ticks ran, e.g. after 19 ticks the value would
        // stand at 9950.
        activity.progressValue = 10000;
        activity.loadingProgress.setProgress(activity.progressValue);
        activity.loadingPercentText.setText(String.valueOf(activity.progressValue / 100));
    }
}
