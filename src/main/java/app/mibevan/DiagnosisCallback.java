/*
 * Receives the answer to the skin photo upload on OkHttp's thread and does all view work on the
 * activity's UI thread. onFailure stops the loading timer, shows a toast and releases input, while
 * onResponse reads the body and passes it to handleResponse. handleResponse swaps the timers for
 * SkinCountDownTimer, which runs the bar up to 100, then branches on the JSON "status". All of
 * this reads and writes the activity's public timers, progressValue, views and inputLocked flag.
 */
package app.mibevan;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.cyvizo.pet.R;
import com.cyvizo.pet.activity.check.SkinCameraActivity;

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
 * OkHttp callback for the skin-check upload, the skin counterpart of MibeVanCallback. The answer's
 * "status" decides: ERROR shows a dialog, RETRY goes to parseDiagnosisResult, anything else is
 * handed back to the caller. A failure, like ERROR, gives the send button back.
 */
public final class DiagnosisCallback implements Callback {
    /**
     * The screen whose timers, views and flags this callback reads and changes.
     */
    public final SkinCameraActivity activity;

    public DiagnosisCallback(SkinCameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(@NotNull Call call, @NotNull IOException e) {
        // The callback runs on OkHttp's thread, so the toast and the views are touched only from
        // the UI thread.
        activity.runOnUiThread(() -> {
            // loadingTimer may never have been started, hence the null check.
            if (activity.loadingTimer != null)
                activity.loadingTimer.cancel();
            Toast.makeText(activity, activity.getString(R.string.server_communication_error), Toast.LENGTH_SHORT).show();
            sendAgain();
        });
    }

    @Override
    public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
        // The body is read whatever the HTTP status: an ERROR answer comes with a 4xx code. OkHttp
        // does not call onFailure once onResponse has started, so a connection lost while reading
        // is handed to onFailure here.
        final String responseData;
        try {
            responseData = Objects.requireNonNull(response.body()).string();
        } catch (IOException e) {
            onFailure(call, e);
            return;
        }
        activity.runOnUiThread(() -> handleResponse(responseData));
    }

    private void handleResponse(String responseData) {
        // Both timers are stopped before progressTimer is replaced, and the bar finishes from 90.
        if (activity.loadingTimer != null)
            activity.loadingTimer.cancel();
        if (activity.progressTimer != null)
            activity.progressTimer.cancel();
        // 9000 is 90.00 in hundredths. SkinCountDownTimer adds 50 every 50 ms, so about 20 ticks
        // over its second reach 10000.
        activity.progressValue = 9000;
        activity.progressTimer = new SkinCountDownTimer(activity);
        activity.progressTimer.start();
        try {
            final String state = new JSONObject(responseData).getString("status");
            if (state.equals("ERROR")) {
                DialogHelper.showModeDialog(activity, activity.getString(R.string.diag_error1),
                        activity.getString(R.string.diag_error2), 0, activity.noopCallback);
                sendAgain();
            } else if (state.equals("RETRY")) {
                // On RETRY the screen stays open while the bar still runs to 100, and
                // parseDiagnosisResult receives the whole body.
                activity.parseDiagnosisResult(responseData);
            } else {
                // The raw answer goes back under "result" on the intent that started the screen,
                // once the bar has reached 100.
                activity.handler.postDelayed(() -> {
                    // The screen's own starting intent is reused as the result, so its other
                    // extras go back as well.
                    Intent data = activity.getIntent();
                    data.putExtra("result", responseData);
                    activity.setResult(Activity.RESULT_OK, data);
                    activity.finish();
                }, 1100);
            }
        } catch (JSONException e) {
            // A body that is not JSON, or has no "status", is treated as a failed send.
            e.printStackTrace();
            // Releases input so the user can send again, while the bar timer started above keeps
            // running.
            sendAgain();
        }
    }

    /** Back to the complete set of photos, with the send button and input released. */
    private void sendAgain() {
        activity.loadingParentView.setVisibility(View.GONE);
        activity.pickCompleteView.setVisibility(View.VISIBLE);
        activity.sendButton.setEnabled(true);
        activity.inputLocked = false;
    }
}
