/*
 * Handles the option chosen in a DialogHelper dialog for EyeCameraActivity. Option 0 selects both
 * eyes, hides the eye selection popup, resets eye state and refreshes the selection and general
 * UI; any other option changes nothing. Unless the intro has already been shown, it also fades in
 * introCircle and schedules HideHintRunnable on the activity handler to hide it after 3000 ms.
 */
package com.cyvizo.pet.activity.check;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import app.common.DialogHelper;

import com.cyvizo.pet.R;

public final class CameraStateCallback implements DialogHelper.ResultCallback {
    public final EyeCameraActivity activity;

    public CameraStateCallback(final EyeCameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(int resultOption) {
        if (resultOption == 0) {
            this.activity.rightEyeSelected = true;
            this.activity.leftEyeSelected = true;
            this.activity.eyeSelectPopup.setVisibility(View.GONE);
            this.activity.resetEyeState();
            this.activity.setRightSelected(true);
            this.activity.setLeftSelected(true);
            this.activity.selectRightEye.setBackgroundResource(R.drawable.common_check_eye_1_cat);
            this.activity.selectLeftEye.setBackgroundResource(R.drawable.common_check_eye_2_cat);
            this.activity.updateEyeSelectionUi();
            this.activity.updateUiState();
            if (!this.activity.isIntroShown()) {
                final Animation anim = AnimationUtils.loadAnimation(this.activity.getApplicationContext(), R.anim.alpha3);
                this.activity.introCircle.startAnimation(anim);
                this.activity.introCircle.setVisibility(View.VISIBLE);
                // HideHintRunnable reaches the activity through this callback to clear the
                // animation started above.
                this.activity.handler.postDelayed(new HideHintRunnable(this), 3000L);
            }
        }
    }
}
