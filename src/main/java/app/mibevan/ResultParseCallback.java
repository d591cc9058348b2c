/*
 * Loads the eye-check thresholds from a settings response and copies them into the eye screen's
 * fields. The body is read on OkHttp's thread, then parsed on the UI thread, taking the dog block
 * under "eye" when petType is DOG and the cat block otherwise.
 */
package app.mibevan;

import com.cyvizo.pet.activity.check.EyeCameraActivity;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public final class ResultParseCallback implements Callback {
    public final EyeCameraActivity activity;

    public ResultParseCallback(EyeCameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(@NotNull Call call, @NotNull IOException e) { }

    @Override
    public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
        // string() reads the whole body here, off the UI thread; a missing body makes
        // requireNonNull throw NullPointerException.
        final String responseData = Objects.requireNonNull(response.body()).string();

        activity.runOnUiThread(() -> {
            JSONObject eye;
            try {
                eye = new JSONObject(responseData).getJSONObject("eye");

                // Both branches read the same keys in the same order; only the source block
                // differs.
                if (activity.petType.equals("DOG")) {
                    final JSONObject dog = eye.getJSONObject("dog");
                    // Each getDouble throws if its key is missing or not a number, so a failure
                    // part-way leaves earlier fields updated and later ones unchanged.
                    activity.ratioThreshold = dog.getDouble("DIAG_PHOTO_RATIO_A_H");
                    // read but not stored
                    dog.getDouble("DIAG_PHOTO_RATIO_A_L");
                    activity.blurThreshold = dog.getDouble("BLUR_BLUR");
                    // read but not stored
                    dog.getDouble("BLUR_CLOSE_EYE");
                    activity.darkThreshold = dog.getDouble("BLUR_DARK");
                    activity.furThreshold = dog.getDouble("BLUR_FUR");
                    activity.blurOkThreshold = dog.getDouble("BLUR_OK");
                    activity.dogThreshold = dog.getDouble("CLASSIFICATION_DOG");
                    activity.catThreshold = dog.getDouble("CLASSIFICATION_CAT");
                    activity.humanThreshold = dog.getDouble("CLASSIFICATION_HUMAN");
                    activity.etcThreshold = dog.getDouble("CLASSIFICATION_ETC");
                    activity.eyeLeftThreshold = dog.getDouble("DETECT_EYEL");
                    activity.eyeRightThreshold = dog.getDouble("DETECT_EYER");
                } else {
                    // Any petType other than DOG, including an unexpected one, uses the cat block.
                    final JSONObject cat = eye.getJSONObject("cat");
                    activity.ratioThreshold = cat.getDouble("DIAG_PHOTO_RATIO_A_H");
                    // read but not stored
                    cat.getDouble("DIAG_PHOTO_RATIO_A_L");
                    activity.blurThreshold = cat.getDouble("BLUR_BLUR");
                    // read but not stored
                    cat.getDouble("BLUR_CLOSE_EYE");
                    activity.darkThreshold = cat.getDouble("BLUR_DARK");
                    activity.furThreshold = cat.getDouble("BLUR_FUR");
                    activity.blurOkThreshold = cat.getDouble("BLUR_OK");
                    activity.dogThreshold = cat.getDouble("CLASSIFICATION_DOG");
                    activity.catThreshold = cat.getDouble("CLASSIFICATION_CAT");
                    activity.humanThreshold = cat.getDouble("CLASSIFICATION_HUMAN");
                    activity.etcThreshold = cat.getDouble("CLASSIFICATION_ETC");
                    activity.eyeLeftThreshold = cat.getDouble("DETECT_EYEL");
                    activity.eyeRightThreshold = cat.getDouble("DETECT_EYER");
                }
            } catch (JSONException e) {
                // Parse errors are only logged; no fallback values are set.
                e.printStackTrace();
            }
        });
    }
}
