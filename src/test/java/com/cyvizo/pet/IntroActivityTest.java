/*
 * Starts a local VetServer serving some of the four model files, opens IntroActivity, and checks
 * the chain. The eye check is started for a result at once, and the models are downloaded in
 * MODELS order. The skin check is started only once all four are saved.
 */
package com.cyvizo.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.cyvizo.pet.activity.check.EyeCameraActivity;
import com.cyvizo.pet.activity.check.SkinCameraActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import app.common.SessionStore;
import server.VetServer;
import support.TestHost;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    /**
     * Download order: a count of 2 in start serves only the first two files.
     */
    private static final String[] MODELS = {"encrypted_detect_vet.tflite", "encrypted_blur_cat_vet.tflite",
            "encrypted_blur_dog_vet.tflite", "encrypted_classification_vet.tflite"};
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private VetServer server;

    /** Serves the first count model files of the chain. */
    private IntroActivity start(int count) throws Exception {
        // A fresh folder for each test, so only the files written here are served.
        File models = folder.newFolder();
        for (int i = 0; i < count; i++) {
            // Every served model has the same small text contents; the test checks only that each
            // file arrives.
            TestHost.model(models, MODELS[i], "shape 1 320 320 3\n1 2 3 x 0.5\n");
        }
        server = TestHost.startServer(models);
        return Robolectric.buildActivity(IntroActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startOpensTheEyeCheckAndTheChainEndsInTheSkinCheck() throws Exception {
        // Set before the activity starts; with this screen, the stored DeviceWidth flag is true.
        RuntimeEnvironment.setQualifiers("w411dp-h891dp-xxhdpi");
        IntroActivity intro = start(4);
        assertTrue(new SessionStore(intro).prefs.getBoolean("DeviceWidth", false));
        // The eye check is the first activity started for a result.
        Intent eye = shadowOf(intro).getNextStartedActivityForResult().intent;
        assertEquals(EyeCameraActivity.class.getName(), eye.getComponent().getClassName());
        assertEquals("DOG", eye.getStringExtra("petType"));
        // The extra holds the literal text petName.
        assertEquals("petName", eye.getStringExtra("petName"));

        // Waits until the downloads are done and the next start for a result appears.
        TestHost.until(() -> shadowOf(intro).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult skin = shadowOf(intro).getNextStartedActivityForResult();
        assertEquals(SkinCameraActivity.class.getName(), skin.intent.getComponent().getClassName());
        // The skin check is started with request code 6001.
        assertEquals(6001, skin.requestCode);
        for (String model : MODELS) {
            assertTrue(new File(intro.getFilesDir(), model).isFile());
        }
        // The progress bar is hidden once the chain has ended.
        assertEquals(View.GONE, intro.progressBar.getVisibility());
        // Feeds an OK result back to run the skin result path; reaching the end without an
        // exception is the check.
        shadowOf(intro).receiveResult(skin.intent, Activity.RESULT_OK, new Intent().putExtra("result", "{\"status\":\"OK\"}"));
    }

    @Test
    public void aFailedDownloadStopsTheChainWhereItFailed() throws Exception {
        IntroActivity intro = start(2);
        // On the default screen, DeviceWidth is stored as false, since the true default is not
        // what comes back.
        assertFalse(new SessionStore(intro).prefs.getBoolean("DeviceWidth", true));
        // Waits for the second file, the last one the server has.
        TestHost.until(() -> new File(intro.getFilesDir(), MODELS[1]).isFile());
        // A further second, in which a third download must not succeed.
        TestHost.run(1000);
        // The failed third model leaves no file behind.
        assertFalse(new File(intro.getFilesDir(), MODELS[2]).exists());
        // Takes the eye check start, leaving none for the skin check.
        shadowOf(intro).getNextStartedActivityForResult();
        assertNull(shadowOf(intro).getNextStartedActivityForResult());
    }
}
