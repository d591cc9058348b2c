/*
 * Works only through the skin activity's public fields: the sheet's confirm button, and the
 * handler that delays the guide start.
 */
package com.cyvizo.pet.activity.check;

import android.content.Intent;
import android.view.View;

/**
 * The guide button of the skin screen's error sheet: confirms the sheet first and opens the skin
 * guide 300 ms later, as the eye screen does inline.
 */
public final class GuideClickListener implements View.OnClickListener {
    public final SkinCameraActivity activity;

    public GuideClickListener(SkinCameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Runs whatever listener the confirm button has, so closing the sheet goes through the
        // same path as a tap on it.
        activity.errorDiagConfirm.performClick();
        activity.handler.postDelayed(() -> {
            Intent intent = new Intent(activity, ReactGuidInfoActivity.class);
            // Makes the guide screen show the skin steps.
            intent.putExtra("isSkin", true);
            // Started for a result with 8001, so the answer comes back to the skin activity under
            // that request code.
            activity.startActivityForResult(intent, 8001);
        }, 300);
    }
}
