/*
 * OkHttp calls onResponse on its own thread, where the body is read fully; the text is then passed
 * to populateDisease on the UI thread.
 */
package callback;

import com.cyvizo.pet.activity.check.DiagnosisSingleQuestionActivity;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

/**
 * Hands the disease information answer to the screen on the UI thread, whatever its HTTP status:
 * an unknown disease comes as a 404 whose body has status ERROR, which populateDisease ignores.
 */
public final class DiseaseInfoCallback implements Callback {
    public final DiagnosisSingleQuestionActivity activity;

    public DiseaseInfoCallback(DiagnosisSingleQuestionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(@NotNull Call call, @NotNull IOException e) { }

    @Override
    public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
        // requireNonNull throws if the response has no body, and string() reads the body fully and
        // closes it.
        final String responseData = Objects.requireNonNull(response.body()).string();
        activity.runOnUiThread(() -> activity.populateDisease(responseData));
    }
}
