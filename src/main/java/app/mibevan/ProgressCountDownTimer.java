/*
 * Animates the eye screen's loading progress for 30 s, ticking every 50 ms on the UI thread, by
 * raising the activity's shared progressValue and mirroring it in the progress bar and percent
 * text.
 */
package app.mibevan;

import android.annotation.SuppressLint;
import android.os.CountDownTimer;

import com.cyvizo.pet.R;
import com.cyvizo.pet.activity.check.EyeCameraActivity;

public final class ProgressCountDownTimer extends CountDownTimer {
    public final EyeCameraActivity activity;

    public ProgressCountDownTimer(EyeCameraActivity activity) {
        super(30000, 50);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        activity.runOnUiThread(() -> {
            // From 0, steps of 200 reach 7000 after 35 ticks (about 1.75 s), then steps of 100
            // reach 8000 after 10 more; the next tick jumps to 9000 and switches the message. The
            // text shows progressValue / 100, e.g. 7200 as 72.
            if (activity.progressValue < 7000) {
                activity.progressValue += 200;
                activity.loadingProgress.setProgress(activity.progressValue);
                activity.loadingPercentText.setText(String.valueOf(activity.progressValue / 100));
                activity.loadingMentText.setText(activity.getResources().getString(R.string.loading_ment_eye_depth3));
            } else if (activity.progressValue < 8000) {
                activity.progressValue += 100;
                activity.loadingProgress.setProgress(activity.progressValue);
                activity.loadingPercentText.setText(String.valueOf(activity.progressValue / 100));
                activity.loadingMentText.setText(activity.getResources().getString(R.string.loading_ment_eye_depth3));
            } else {
                activity.progressValue = 9000;
                activity.loadingProgress.setProgress(activity.progressValue);
                activity.loadingPercentText.setText(String.valueOf(activity.progressValue / 100));
                activity.loadingMentText.setText(activity.getResources().getString(R.string.loading_ment_eye_depth4));
            }
        });
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onFinish() { }
}
