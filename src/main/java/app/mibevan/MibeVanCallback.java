package app.mibevan;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.cyvizo.pet.R;
import com.cyvizo.pet.activity.check.EyeCameraActivity;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import app.common.DialogHelper;

/**
 * OkHttp callback for the eye-check request. A failure restores the photo-picking views; a
 * response is handled on the UI thread according to its "status" field.
 */
public final class MibeVanCallback implements Callback {
    public final EyeCameraActivity activity;

    public MibeVanCallback(EyeCameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(@NotNull Call call, @NotNull IOException e) {
        // OkHttp calls back off the main thread, so view changes are posted to the main thread.
        activity.handler.post(() -> {
            Toast.makeText(activity, activity.getResources().getText(R.string.server_communication_error), Toast.LENGTH_SHORT).show();

            activity.loadingParentView.setVisibility(View.GONE);
            activity.pickCompleteView.setVisibility(View.VISIBLE);
            activity.autoGuideText.setVisibility(View.GONE);
            activity.searchParentView.setVisibility(View.GONE);

            activity.send.setEnabled(true);
        });
    }

    @Override
    public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
        // string() reads the whole body. OkHttp does not call onFailure once onResponse has
        // started, so a connection lost while reading is handed to onFailure here.
        final String responseData;
        try {
            responseData = Objects.requireNonNull(response.body()).string();
        } catch (IOException e) {
            onFailure(call, e);
            return;
        }
        activity.isProcessing = true;
        activity.isUploading = false;

        activity.runOnUiThread(() -> handleResponse(responseData));
    }

    private void handleResponse(String responseData) {
        // Both timers are stopped before retryTimer is replaced, so the old timer cannot keep
        // running beside the new one.
        if (activity.scanTimer != null)
            activity.scanTimer.cancel();

        if (activity.retryTimer != null)
            activity.retryTimer.cancel();
        // jump the progress to 90% and restart the timer
        activity.progressValue = 9000;
        activity.retryTimer = new RetryCountDownTimer(activity);
        activity.retryTimer.start();

        try {
            final JSONObject object = new JSONObject(responseData);
            final String     state  = object.getString("status");
            // ERROR shows a dialog and re-enables sending. RETRY hands the body to
            // showDiagnosisError. Any other status is returned as the result.
            if (state.equals("ERROR")) {
                activity.runOnUiThread(() -> {
                    DialogHelper.showModeDialog(
                            activity,
                            activity.getString(R.string.diag_error1),
                            activity.getString(R.string.diag_error2),0, activity.errorDialogListener);
                });

                activity.send.setEnabled(true);
                activity.loadingParentView.setVisibility(View.GONE);
            }
            else if (state.equals("RETRY")) {
                activity.showDiagnosisError(responseData);
                activity.loadingParentView.setVisibility(View.GONE);
            }
            else {
                // return the result to the calling activity
                activity.handler.postDelayed(() -> {
                    // The raw response text goes back under "result" on the intent that started
                    // the activity.
                    Intent data = activity.getIntent();
                    data.putExtra("result", responseData);
                    activity.setResult(Activity.RESULT_OK, data);
                    activity.finish();
                }, 1100);
            }
        } catch (JSONException e) {
            // A body that is not JSON, or has no "status", is treated as a failed send.
            e.printStackTrace();
            activity.loadingParentView.setVisibility(View.GONE);
            activity.pickCompleteView.setVisibility(View.VISIBLE);
            activity.send.setEnabled(true);
        }
    }
}
