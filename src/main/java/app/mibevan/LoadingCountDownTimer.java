/*
 * Ticks every 50 ms for 30 s. On each tick it advances the screen's shared progressValue and
 * redraws the bar, the percent text and the message under it.
 */
package app.mibevan;

import android.os.CountDownTimer;

import com.cyvizo.pet.R;
import com.cyvizo.pet.activity.check.SkinCameraActivity;

/**
 * The skin counterpart of ProgressCountDownTimer: once the photos are sent (the bar at 50), moves
 * the loading bar every 50 ms for up to 30 s while the server judges them. progressValue is the
 * bar's value in hundredths of a percent.
 */
public final class LoadingCountDownTimer extends CountDownTimer {
    public final SkinCameraActivity activity;

    public LoadingCountDownTimer(SkinCameraActivity activity) {
        super(30000, 50);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Steps of 200 up to 7000, then of 100 up to 8000, then it stays at 90 until the answer.
        if (activity.progressValue < 7000) {
            // Starting from 5000, ten ticks of 200 reach 7000 in 0.5 s, ten of 100 reach 8000
            // after 1 s, and the next tick jumps to 9000.
            activity.progressValue += 200;
        } else if (activity.progressValue < 8000) {
            activity.progressValue += 100;
        } else {
            activity.progressValue = 9000;
        }
        activity.loadingProgressBar.setProgress(activity.progressValue);
        // Integer division shows whole percents, e.g. 7250 is shown as "72".
        activity.loadingPercentMent.setText(String.valueOf(activity.progressValue / 100));
        // The message switches once the bar reaches 9000.
        activity.loadingMentView.setText(activity.getString(activity.progressValue < 9000 ? R.string.loading_ment_skin_depth2 : R.string.loading_ment_skin_depth3));
    }

    @Override
    public void onFinish() { }
}
