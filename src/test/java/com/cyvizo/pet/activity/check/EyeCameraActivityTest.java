package com.cyvizo.pet.activity.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import server.VetServer;
import support.TestHost;

@RunWith(RobolectricTestRunner.class)
public class EyeCameraActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private VetServer server;
    private File models;

    @Before
    public void setUp() throws Exception {
        models = folder.newFolder("models");
        TestHost.model(models, "encrypted_detect_vet.tflite", "200 150 100 eye_R 0.9 0.3 0.3 0.7 0.7\n");
        TestHost.model(models, "encrypted_blur_cat_vet.tflite", "shape 1 320 320 3\n200 150 100 OK 0.9\n");
        TestHost.model(models, "encrypted_blur_dog_vet.tflite", "shape 1 320 320 3\n200 150 100 OK 0.9\n");
        TestHost.model(models, "encrypted_classification_vet.tflite", "shape 1 320 320 3\n200 150 100 dog 0.9\n");
        server = TestHost.startServer(models);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ActivityController<EyeCameraActivity> start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EyeCameraActivity.class);
        intent.putExtra("petType", "DOG");
        return Robolectric.buildActivity(EyeCameraActivity.class, intent).setup();
    }

    @Test
    public void missingModelsDownloadInOrderThenTheEyePopupShows() {
        EyeCameraActivity activity = start().get();
        assertEquals(View.VISIBLE, activity.loadingParentView.getVisibility());
        TestHost.until(() -> activity.eyeSelectPopup.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.loadingParentView.getVisibility());
        assertTrue(new File(activity.getFilesDir(), "encrypted_classification_vet.tflite").isFile());
        assertEquals("100", activity.loadingPercentText.getText().toString());
        TestHost.until(() -> activity.dogThreshold == 0.6);
    }
}
