/*
 * Checks TTRequest against the local VetServer. A white PNG is posted as the multipart part
 * "files" to the dog-eye diagnosis endpoint, and the id in its JSON reply is then fetched through
 * TTRequest. That fetch must succeed with a body carrying the same id, while an id 1000 higher
 * must fail. fetch turns TTRequest's two callbacks into a list and waits on it with
 * TestHost.until, which also runs the main looper.
 */
package com.cyvizo.pet.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import server.VetServer;
import support.TestHost;

@RunWith(RobolectricTestRunner.class)
public class TTRequestTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Gives the first callback as "success <body>" or "failure <message>". until returns once
     * either has arrived, and throws AssertionError if neither comes within 20 s of real time.
     */
    private static List<String> fetch(String serverUrl, int id) {
        List<String> answers = new ArrayList<>();
        TTRequest request = new TTRequest();
        request.serverUrl = serverUrl;
        request.makeRequest(id, new TTRequest.CallbackListener() {
            @Override
            public void onSuccess(String responseBody) {
                answers.add("success " + responseBody);
            }

            @Override
            public void onFailure(String message) {
                answers.add("failure " + message);
            }
        });
        TestHost.until(() -> !answers.isEmpty());
        return answers;
    }

    @Test
    public void fetchesTheRecordOfAnUploadAndFailsForAnUnknownId() throws Exception {
        VetServer server = TestHost.startServer(folder.newFolder());
        Bitmap photo = TestHost.picture(Color.WHITE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("files", "eyer.png", RequestBody.create(png.toByteArray(), MediaType.parse("image/png"))).build();
        int id;
        try (Response response = new OkHttpClient().newCall(new Request.Builder()
                .url(server.url() + "/sdk/v1/diagnosis/dog-eye").post(body).build()).execute()) {
            id = new JSONObject(response.body().string()).getInt("id");
        }

        String found = fetch(server.url(), id).get(0);
        assertTrue(found.startsWith("success "));
        // "success " is 8 characters, so substring(8) leaves only the response body for JSON
        // parsing.
        assertEquals(id, new JSONObject(found.substring(8)).getInt("id"));
        // The server was just started on an empty folder and has had this one upload, so id + 1000
        // is expected to be unknown.
        assertTrue(fetch(server.url(), id + 1000).get(0).startsWith("failure "));
        server.stop();
    }
}
