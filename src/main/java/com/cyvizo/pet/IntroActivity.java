/*
 * Records a large-screen flag from the display size, opens the eye camera screen at once, and
 * downloads four model files one after another through DownloadTask, with downloadListener
 * starting each next download. When a successful download has a name outside the first three in
 * the chain, the progress bar is hidden and the skin camera screen starts for a result under
 * request code 6001. A failed download ends the chain, so the progress bar stays visible and the
 * skin camera screen never opens.
 */
package com.cyvizo.pet;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import app.common.DownloadTask;
import app.common.SessionStore;

import com.cyvizo.pet.activity.check.EyeCameraActivity;
import com.cyvizo.pet.activity.check.SkinCameraActivity;

import download.DownloadCallback;
import base.SkinBaseActivity;

public final class IntroActivity extends SkinBaseActivity {
    /**
     * Set in onCreate; the download callback hides it by posting through runOnUiThread, so the
     * change happens on the main thread.
     */
    public ProgressBar progressBar;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        progressBar = findViewById(R.id.progressBar);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Only displays at least 1080 pixels wide get the dp check; any narrower display is marked
        // small without it.
        if (metrics.widthPixels >= 1080) {
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
            // Example: a 1080-pixel width at density 3.0 gives 360 dp, which is not above 360, so
            // the flag is false; at density 2.625 it gives 411 dp and the flag is true.
            float density = getResources().getDisplayMetrics().density;
            // screens wider than 360dp use the large layouts
            setLargeScreen((int) (size.x / density) > 360);
        } else {
            setLargeScreen(false);
        }

        // The eye camera starts here with fixed extra values, while this activity keeps running
        // the download chain below.
        Intent intent = new Intent(this, EyeCameraActivity.class);
        intent.putExtra("petName", "petName");
        intent.putExtra("petType", "DOG");
        intent.putExtra("petPhoto", "petPhoto");
        intent.putExtra("pet_id", "petId");
        startActivity(intent);

        // Starts the first download of the chain; the file name given here is the one
        // downloadListener compares against to pick the next step.
        new DownloadTask(this, downloadListener).execute(new SessionStore(this).url("https://media.app.example/hospital_us_resource/encrypted_detect_vet.tflite"), "encrypted_detect_vet.tflite");
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 6001, which downloadListener uses for the skin camera, with a non-null
        // result Intent is handled.
        if (requestCode == 6001 && data != null) {
            data.getStringExtra("result");
        }
    }

    /**
     * Downloads are matched by file name in the order detect, blur cat, blur dog, classification;
     * a false isSuccess does nothing, so no later file is requested.
     */
    public DownloadCallback downloadListener = new DownloadCallback() {
        @Override
        public final void onDownloadFinished(boolean isSuccess, String fileName) {
            if (isSuccess) {
                // each finished model download starts the next one; after the last, the skin camera opens
                if (fileName.equals("encrypted_detect_vet.tflite")) {
                    new DownloadTask(IntroActivity.this, downloadListener).execute(new SessionStore(IntroActivity.this).url("https://media.app.example/hospital_us_resource/encrypted_blur_cat_vet.tflite"), "encrypted_blur_cat_vet.tflite");
                } else {
                    if (fileName.equals("encrypted_blur_cat_vet.tflite")) {
                        new DownloadTask(IntroActivity.this, downloadListener).execute(new SessionStore(IntroActivity.this).url("https://media.app.example/hospital_us_resource/encrypted_blur_dog_vet.tflite"), "encrypted_blur_dog_vet.tflite");
                    } else {
                        if (fileName.equals("encrypted_blur_dog_vet.tflite")) {
                            new DownloadTask(IntroActivity.this, downloadListener).execute(new SessionStore(IntroActivity.this).url("https://media.app.example/hospital_us_resource/encrypted_classification_vet.tflite"), "encrypted_classification_vet.tflite");
                        } else {
                            // Reached for the classification file or any unmatched name; the
                            // visibility change is posted to the main thread before the skin
                            // camera starts under code 6001.
                            runOnUiThread(() -> progressBar.setVisibility(View.GONE));

                            Intent intent = new Intent(IntroActivity.this, SkinCameraActivity.class);
                            intent.putExtra("petName", "petName");
                            intent.putExtra("petType", "DOG");
                            intent.putExtra("petPhoto", "petPhoto");
                            intent.putExtra("pet_id", "petId");
                            startActivityForResult(intent, 6001);
                        }
                    }
                }
            }
        }
    };
}
