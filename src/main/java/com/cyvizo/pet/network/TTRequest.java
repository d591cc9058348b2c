package com.cyvizo.pet.network;

import android.util.Log;

import androidx.annotation.NonNull;

import app.common.SessionStore;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches one diagnosis record by id and hands the result to a listener.
 */
public class TTRequest  {
    public OkHttpClient client = new OkHttpClient();
    public String responseBody;
    /** The app's ServerUrl setting, handed in by the caller; empty keeps the address as it is. */
    public String serverUrl = "";

    public void makeRequest(int id, final CallbackListener listener) {
        String diagnosisUrl = SessionStore.withServer(serverUrl, "https://dev-sdk.api.example/sdk/v1/diagnosis/"+id);
        final Request request = new Request.Builder()
                .url(diagnosisUrl)
                .build();

        // OkHttp calls these callbacks on a background thread, so listener code that touches views
        // must move to the main thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e("OkHttpRequest", "Request Error: " + e.getMessage());
                listener.onFailure(e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The body can only be read once. requireNonNull throws if the response has no
                    // body. OkHttp does not call onFailure once onResponse has started, so a
                    // connection lost while reading is handed to onFailure here.
                    try {
                        responseBody = Objects.requireNonNull(response.body()).string();
                    } catch (IOException e) {
                        onFailure(call, e);
                        return;
                    }
                    listener.onSuccess(responseBody);
                } else {
                    // Non-2xx responses arrive through onFailure, the same method used for
                    // transport errors.
                    listener.onFailure("Request Failed: " + response.message());
                    response.close();
                }
            }
        });
    }

    public interface CallbackListener {
        void onSuccess(String responseBody);
        void onFailure(String message);
    }
}
