/*
 * Runs a 36-second capture countdown for EyeCameraActivity, ticking every 500 ms. Each tick
 * advances captureState, up to 72, and shrinks the progress ring. onFinish clears the capture
 * flags, then on the main thread resets the buttons; unless pickCardView is already visible, it
 * shows the pick card and may set capture mode 3. It also schedules an animation reset, a
 * guide-message update and the capture-button re-enable for one second later.
 */
package com.cyvizo.pet.activity.check;

import android.annotation.SuppressLint;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public final class ProgressCountdownTimer extends CountDownTimer {
    public final EyeCameraActivity activity;

    public ProgressCountdownTimer(final EyeCameraActivity activity) {
        // 36000 ms at 500 ms intervals allows at most 72 ticks, the same as the captureState cap
        // in onTick.
        super(36000L, 500L);
        this.activity = activity;
    }

    @Override
    public final void onTick(final long millisUntilFinished) {
        // The cap keeps the value from going below 0: at captureState 72 it is 360 - 72 * 5 = 0,
        // and at 10 it is 310.
        if (this.activity.captureState < 72) {
            this.activity.captureState += 1;
            this.activity.progressView.setPercentage(360.0F - this.activity.captureState * 5.0F);
        }
    }

    @SuppressLint({"RestrictedApi"})
    @Override
    public final void onFinish() {
        // Setting captureState back to 0 lets a restarted timer count from the full ring again.
        this.activity.captureState = 0;
        this.activity.isCapturing = false;
        this.activity.isMessageLocked = false;
        this.activity.runOnUiThread(new Runnable() {

            @Override
            public final void run() {
                ProgressCountdownTimer.this.activity.resetButtons();
                // When the pick card is already showing, only resetButtons runs and nothing is
                // scheduled.
                if (ProgressCountdownTimer.this.activity.pickCardView.getVisibility() != View.VISIBLE) {
                    ProgressCountdownTimer.this.activity.progressView.setPercentage(0.0F);
                    ProgressCountdownTimer.this.activity.pauseCardView.setVisibility(View.GONE);
                    ProgressCountdownTimer.this.activity.pickCardView.setVisibility(View.VISIBLE);
                    if (ProgressCountdownTimer.this.activity.pickCompleteView.getVisibility() != View.VISIBLE) {
                        ProgressCountdownTimer.this.activity.autoGuideText.setVisibility(View.VISIBLE);
                    } else {
                        ProgressCountdownTimer.this.activity.autoGuideText.setVisibility(View.GONE);
                    }
                    if (!ProgressCountdownTimer.this.activity.isPaused) {
                        ProgressCountdownTimer.this.activity.captureController.setMode(3);
                    }
                    ProgressCountdownTimer.this.activity.checkAgain.setVisibility(View.VISIBLE);
                    // After 1000 ms, resets the animations on the four circle views, hides
                    // alphaView and refreshes the guide message.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                        @Override
                        public final void run() {
                            ProgressCountdownTimer.this.activity.resetAnimations(ProgressCountdownTimer.this.activity.circleLayout, ProgressCountdownTimer.this.activity.alphaView, ProgressCountdownTimer.this.activity.circleInner, ProgressCountdownTimer.this.activity.circleOuter);
                            ProgressCountdownTimer.this.activity.alphaView.setVisibility(View.INVISIBLE);
                            ProgressCountdownTimer.this.activity.updateGuideMessage();
                        }
                    }, 1000L);
                    // The capture button is re-enabled 1000 ms later, separately from the
                    // resetButtons call above.
                    ProgressCountdownTimer.this.activity.inferenceHandler.postDelayed(new EnableButtonPoster(ProgressCountdownTimer.this), 1000L);
                }
            }
        });
    }
}
