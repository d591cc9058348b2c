package app.mibevan;

import android.os.CountDownTimer;

/**
 * The skin screen's second timer. Its field (progressTimer) is never assigned, so the screen only
 * stops it, calling onFinish and cancel, when it has one.
 */
public abstract class SkinCountDownTimer extends CountDownTimer {
    public SkinCountDownTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }
}
