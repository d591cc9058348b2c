/*
 * Drives the eye-check camera screen under Robolectric against a test server and model files built
 * in setUp, covering model download, the eye choice, capture, the upload answers and the camera
 * controls. Each model text ties an RGB colour to a label, so a test picks the outcome by the
 * solid colour it hands the camera through ProcessCameraProvider.setPicture. Most tests start from
 * ready(), which copies the models into the app's files directory, stores the eye choice and the
 * seen guide in SessionStore prefs, and waits until camera, detector and blur classifier are set.
 * Tests wait on conditions with TestHost.until and use TestHost.run to let the screen's timed
 * steps play out before asserting.
 */
package com.cyvizo.pet.activity.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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

import androidx.camera.core.CameraSelector;
import androidx.camera.core.TorchState;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.cyvizo.pet.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import app.common.SessionStore;
import app.mibevan.PinchPreviewActivity;

import server.VetServer;
import support.TestHost;

@RunWith(RobolectricTestRunner.class)
public class EyeCameraActivityTest {
    /**
     * Gives each test a fresh directory for the model files, removed when the test ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Started in setUp over the models folder and stopped in tearDown, so every test gets its own
     * server.
     */
    private VetServer server;
    private File models;

    @Before
    public void setUp() throws Exception {
        // The server is started over this folder, so the models written here are the ones the
        // screen downloads when its own files directory lacks them.
        models = folder.newFolder("models");
        // Frames by colour: right eye, left eye, a dark right eye, a cat, a blurred dog, a dog with no eye.
        TestHost.model(models, "encrypted_detect_vet.tflite", "200 150 100 eye_R 0.9 0.3 0.3 0.7 0.7\n"
                + "180 120 60 eye_L 0.9 0.3 0.3 0.7 0.7\n20 20 20 eye_R 0.9 0.3 0.3 0.7 0.7\n100 100 200 nose 0.9 0.4 0.4 0.6 0.6\n");
        // Shared by the cat and dog blur models: every colour is OK except rgb(120, 200, 120), the
        // BLURRED frame, which is BLUR.
        String blur = "shape 1 320 320 3\n200 150 100 OK 0.9\n180 120 60 OK 0.9\n20 20 20 OK 0.9\n120 200 120 BLUR 0.9\n100 100 200 OK 0.9\n";
        TestHost.model(models, "encrypted_blur_cat_vet.tflite", blur);
        TestHost.model(models, "encrypted_blur_dog_vet.tflite", blur);
        // Every colour classifies as dog except rgb(60, 60, 60), the CAT frame, which a DOG
        // session rejects with the 'H' code.
        TestHost.model(models, "encrypted_classification_vet.tflite", "shape 1 320 320 3\n200 150 100 dog 0.9\n"
                + "180 120 60 dog 0.9\n20 20 20 dog 0.9\n60 60 60 cat 0.9\n120 200 120 dog 0.9\n100 100 200 dog 0.9\n");
        server = TestHost.startServer(models);
    }

    @After
    public void tearDown() {
        // Paired with setUp so no server outlives its test.
        server.stop();
    }

    /**
     * These colours match the RGB triples in the model texts; for example RIGHT, rgb(200, 150,
     * 100), is detected as eye_R, rated OK for blur and classified as dog.
     */
    private static final int RIGHT = Color.rgb(200, 150, 100);
    private static final int LEFT = Color.rgb(180, 120, 60);
    private static final int DARK_RIGHT = Color.rgb(20, 20, 20);
    private static final int CAT = Color.rgb(60, 60, 60);
    private static final int BLURRED = Color.rgb(120, 200, 120);
    private static final int NO_EYE = Color.rgb(100, 100, 200);

    /**
     * Copies every served model into the app's files directory, as if they had already been
     * downloaded.
     */
    private void modelsInPlace() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        for (File model : models.listFiles()) {
            TestHost.model(files, model.getName(), Files.readString(model.toPath()));
        }
    }

    /** Models in place, both eyes chosen and the guide seen: the screen opens ready to capture. */
    private EyeCameraActivity ready() throws Exception {
        modelsInPlace();
        // These three keys skip the first-run guide and the eye-choice popup and select both eyes;
        // the first-run test shows the UI writing the same keys.
        new SessionStore(RuntimeEnvironment.getApplication()).prefs.edit().putBoolean("EyeRight", true)
                .putBoolean("EyeLeft", true).putBoolean("GuildEYE", true).commit();
        EyeCameraActivity activity = start().get();
        // setup() returns before the models are loaded, so captures must wait for camera, detector
        // and blur classifier.
        TestHost.until(() -> activity.camera != null && activity.objectDetector != null && activity.blurClassifier != null);
        return activity;
    }

    /**
     * One colour fills the whole bitmap, so that colour alone decides the model answers.
     */
    private static Bitmap square(int color) {
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Shows the picture to the camera and presses the capture button until that eye is taken. */
    private void capture(EyeCameraActivity activity, int color, BooleanSupplier taken) {
        // Sets the frame the test camera will deliver for the next capture.
        ProcessCameraProvider.setPicture(square(color));
        activity.cameraCapture.performClick();
        // After the flag flips, TestHost.run(1200) lets the screen finish its post-capture steps
        // before the next capture begins.
        TestHost.until(taken);
        TestHost.run(1200);
    }

    private ActivityController<EyeCameraActivity> start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EyeCameraActivity.class);
        // Every eye test runs as a DOG session, which is why a frame classified as cat is
        // rejected.
        intent.putExtra("petType", "DOG");
        // setup() takes the activity through create, start and resume, so its views exist when
        // get() returns.
        return Robolectric.buildActivity(EyeCameraActivity.class, intent).setup();
    }

    @Test
    public void missingModelsDownloadInOrderThenTheEyePopupShows() {
        // No models are in the files directory here, so all four must come from the server: the
        // loading view shows first and hides once the eye popup appears, ending at 100 percent.
        EyeCameraActivity activity = start().get();
        assertEquals(View.VISIBLE, activity.loadingParentView.getVisibility());
        TestHost.until(() -> activity.eyeSelectPopup.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.loadingParentView.getVisibility());
        assertTrue(new File(activity.getFilesDir(), "encrypted_classification_vet.tflite").isFile());
        assertEquals("100", activity.loadingPercentText.getText().toString());
        TestHost.until(() -> activity.dogThreshold == 0.6);
    }

    @Test
    public void withOnlyTheFirstModelInPlaceTheOthersAreDownloadedAndLoaded() throws Exception {
        // Only the detector is copied in, so the test passes only if the other three are fetched
        // and the blur classifier is still loaded.
        File first = new File(models, "encrypted_detect_vet.tflite");
        TestHost.model(RuntimeEnvironment.getApplication().getFilesDir(), first.getName(), Files.readString(first.toPath()));
        EyeCameraActivity activity = start().get();
        TestHost.until(() -> activity.blurClassifier != null);
        for (File model : models.listFiles()) {
            assertTrue(new File(activity.getFilesDir(), model.getName()).isFile());
        }
    }

    @Test
    public void acceptedFramesSaveBothEyesAndAnOkAnswerIsHandedBack() throws Exception {
        EyeCameraActivity activity = ready();
        // RIGHT is accepted, so eyer.png is written and the left-eye marker appears; LEFT then
        // writes eyel.png.
        capture(activity, RIGHT, () -> activity.rightCaptured);
        assertTrue(new File(activity.getFilesDir(), "eyer.png").isFile());
        assertEquals(View.VISIBLE, activity.eyeLNow.getVisibility());
        capture(activity, LEFT, () -> activity.leftCaptured);
        assertTrue(new File(activity.getFilesDir(), "eyel.png").isFile());
        // With both eyes taken the screen sends them and finishes; the answer comes back as a JSON
        // string in the "result" extra, holding status OK and both files.
        TestHost.until(activity::isFinishing);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JSONObject answer = new JSONObject(result.getStringExtra("result"));
        assertEquals("OK", answer.getString("status"));
        assertEquals(2, answer.getJSONArray("files").length());
    }

    @Test
    public void rejectedFramesGiveTheirGuideTextAndCode() throws Exception {
        EyeCameraActivity activity = ready();
        // Each row holds a colour, the guide string expected for it and the code letter the screen
        // appends to accumulatedMessages; for example CAT is classified as cat in a DOG session
        // and gives auto_camera2_1 with 'H'.
        int[][] cases = {{CAT, R.string.auto_camera2_1, 'H'}, {BLURRED, R.string.auto_camera3, 'B'}, {NO_EYE, R.string.auto_camera4_1, 'K'}};
        for (int[] frame : cases) {
            ProcessCameraProvider.setPicture(square(frame[0]));
            activity.cameraCapture.performClick();
            // The letter is stored as an int in the array and turned back into a one-character
            // string for the contains check.
            TestHost.until(() -> activity.accumulatedMessages.contains(String.valueOf((char) frame[2])));
            assertEquals(activity.getString(frame[1]), activity.autoGuideText.getText().toString());
            // Lets each rejection settle before the next frame is shown.
            TestHost.run(1100);
        }
        // None of the three frames is accepted, so no right eye is saved.
        assertFalse(activity.rightCaptured);
        assertFalse(new File(activity.getFilesDir(), "eyer.png").exists());
    }

    @Test
    public void pauseStopsTheCountdown() throws Exception {
        EyeCameraActivity activity = ready();
        // A CAT frame is never accepted, so the capture countdown keeps running where it can be
        // observed.
        ProcessCameraProvider.setPicture(square(CAT));
        activity.cameraCapture.performClick();
        TestHost.run(2000);
        assertTrue(activity.captureState > 0);
        // The progress ring falls by 5 for each captureState step from 360; for example
        // captureState 10 gives 310.
        assertEquals(360.0f - activity.captureState * 5.0f, activity.progressView.percentage, 0.0f);
        assertEquals(View.VISIBLE, activity.pauseCardView.getVisibility());
        // Pausing resets captureState, the capturing flag and the ring to zero, and brings the
        // pick card back.
        activity.pause.performClick();
        TestHost.run(2000);
        assertEquals(0, activity.captureState);
        assertFalse(activity.isCapturing);
        assertEquals(0.0f, activity.progressView.percentage, 0.0f);
        assertEquals(View.VISIBLE, activity.pickCardView.getVisibility());
    }

    @Test
    public void retryAnswerShowsTheSheetAndItsConfirmResetsTheFailedEye() throws Exception {
        EyeCameraActivity activity = ready();
        // The dark right eye is accepted on the device, but once both eyes are sent the answer
        // marks the right eye as failed, so the sheet holds a single retry page naming it.
        capture(activity, DARK_RIGHT, () -> activity.rightCaptured);
        capture(activity, LEFT, () -> activity.leftCaptured);
        TestHost.until(() -> activity.bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED);
        assertEquals(1, activity.viewPager.getAdapter().getCount());
        assertTrue(activity.rightEyeFailed);
        assertTrue(((TextView) activity.viewPager.getChildAt(0).findViewById(R.id.no_diagnosis_title)).getText().toString().contains("right eye"));
        // Confirming clears only the failed eye: eyer.png is removed, rightCaptured resets and the
        // right-eye marker returns, while the left eye stays taken.
        activity.errorDiagConfirm.performClick();
        TestHost.run(1500);
        assertFalse(activity.rightCaptured);
        assertTrue(activity.leftCaptured);
        assertFalse(new File(activity.getFilesDir(), "eyer.png").exists());
        assertEquals(View.VISIBLE, activity.eyeRNow.getVisibility());
    }

    @Test
    public void errorAnswerShowsTheDialogAndItsConfirmStartsOver() throws Exception {
        EyeCameraActivity activity = ready();
        // Uploads with no eye captured; the answer raises an error dialog, and send stays enabled.
        activity.uploadImages();
        TestHost.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(activity.send.isEnabled());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.run(200);
        assertEquals(View.VISIBLE, activity.searchParentView.getVisibility());
        assertEquals(View.GONE, activity.pickCompleteView.getVisibility());
    }

    /** Sends from a ready screen to a server on this machine that answers with handler. */
    private EyeCameraActivity sendTo(HttpHandler handler) throws Exception {
        EyeCameraActivity activity = ready();
        // Port 0 lets the system choose a free port, which is read back from getAddress() to build
        // the ServerUrl pref.
        HttpServer local = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        local.createContext("/", exchange -> {
            // The request body is drained before the handler replies, so the client's upload can
            // finish writing.
            exchange.getRequestBody().readAllBytes();
            handler.handle(exchange);
        });
        local.start();
        // Points the screen's uploads at this local server instead of the test server.
        activity.prefs().edit().putString("ServerUrl", "http://127.0.0.1:" + local.getAddress().getPort()).commit();
        activity.send.performClick();
        // Send being enabled again marks the end of the failed upload.
        TestHost.until(activity.send::isEnabled);
        // stop(0) closes at once, with no grace period.
        local.stop(0);
        // Whatever the failure, loading is hidden and the complete view stays, so the user can
        // send again.
        assertEquals(View.GONE, activity.loadingParentView.getVisibility());
        assertEquals(View.VISIBLE, activity.pickCompleteView.getVisibility());
        return activity;
    }

    @Test
    public void anErrorPageInsteadOfAnAnswerGivesTheSendButtonBack() throws Exception {
        sendTo(exchange -> {
            // An HTML error page with status 502 where JSON is expected.
            byte[] page = "<html><body>502 Bad Gateway</body></html>".getBytes();
            exchange.sendResponseHeaders(502, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
    }

    @Test
    public void aConnectionLostWhileReadingTheAnswerGivesTheSendButtonBack() throws Exception {
        EyeCameraActivity activity = sendTo(exchange -> {
            // Announces 100 bytes but sends only 10 before closing, so reading the answer fails
            // partway.
            exchange.sendResponseHeaders(200, 100);
            exchange.getResponseBody().write("{\"status\":".getBytes());
            exchange.close();
        });
        // The processing flag is cleared as well, so a later send is not blocked.
        assertFalse(activity.isProcessing);
    }

    @Test
    public void previewDeleteClearsThatEye() throws Exception {
        EyeCameraActivity activity = ready();
        capture(activity, RIGHT, () -> activity.rightCaptured);
        // Tapping the right-eye thumbnail starts the preview for a result; the test builds the
        // preview from that intent and passes its result back through receiveResult.
        activity.rightEye.performClick();
        Intent preview = shadowOf(activity).getNextStartedActivityForResult().intent;
        PinchPreviewActivity pinch = Robolectric.buildActivity(PinchPreviewActivity.class, preview).setup().get();
        pinch.deleteButton.performClick();
        TestHost.until(pinch::isFinishing);
        shadowOf(activity).receiveResult(preview, shadowOf(pinch).getResultCode(), shadowOf(pinch).getResultIntent());
        assertFalse(activity.rightCaptured);
        assertFalse(new File(activity.getFilesDir(), "eyer.png").exists());
    }

    @Test
    public void firstRunGuideThenTheChoiceIsStoredAndReadBack() throws Exception {
        modelsInPlace();
        EyeCameraActivity activity = start().get();
        TestHost.run(500);
        // baseWidth is measured after layout, and the circle is scaled so its outer width fills 70
        // percent of it; for example baseWidth 1000 and circleOuterWidth 700 give a scale of 1.0.
        assertTrue(activity.baseWidth > 0);
        assertEquals(activity.baseWidth * 0.7f / activity.circleOuterWidth, activity.circleChildLayout.getScaleX(), 1e-4);
        // Each of the six guide pages hides when tapped; after the last one GuildEYE is stored and
        // the eye popup shows.
        View[] pages = {activity.guideEye1Layout, activity.guideEye2Layout, activity.guideEye3Layout,
                activity.guideEye4Layout, activity.guideEye5Layout, activity.guideEye6Layout};
        for (View page : pages) {
            assertEquals(View.VISIBLE, page.getVisibility());
            page.performClick();
            assertEquals(View.GONE, page.getVisibility());
        }
        assertTrue(activity.prefs().getBoolean("GuildEYE", false));
        assertEquals(View.VISIBLE, activity.eyeSelectPopup.getVisibility());
        // Choosing only the right eye changes the confirm label to pop_eye_6; confirming shows the
        // intro circle, which is gone after about three seconds.
        activity.selectRightEye.performClick();
        assertEquals(activity.getString(R.string.pop_eye_6), activity.eyeSelectYes.getText().toString());
        activity.eyeSelectYes.performClick();
        assertEquals(View.GONE, activity.eyeSelectPopup.getVisibility());
        assertEquals(View.VISIBLE, activity.introCircle.getVisibility());
        TestHost.run(3100);
        assertEquals(View.GONE, activity.introCircle.getVisibility());

        // A second screen reads the stored choice: no popup, right eye only, and the left-eye
        // panel hidden.
        EyeCameraActivity again = start().get();
        assertEquals(View.GONE, again.eyeSelectPopup.getVisibility());
        assertTrue(again.rightEyeSelected);
        assertFalse(again.leftEyeSelected);
        TestHost.run(100);
        assertEquals(View.GONE, again.eyeLeftPanel.getVisibility());
    }

    @Test
    public void closingThePopupWithoutAChoiceAsksAndConfirmChoosesBothEyes() throws Exception {
        modelsInPlace();
        new SessionStore(RuntimeEnvironment.getApplication()).prefs.edit().putBoolean("GuildEYE", true).commit();
        EyeCameraActivity activity = start().get();
        // Closing with no eye chosen asks in a dialog; its negative button, labelled mode_3_close,
        // selects both eyes and closes the popup.
        activity.eyeSelectNo.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.mode_3_close), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestHost.run(100);
        assertTrue(activity.hasRightEye() && activity.hasLeftEye());
        assertEquals(View.GONE, activity.eyeSelectPopup.getVisibility());
        assertEquals(activity.getString(R.string.pop_eye_5), activity.eyeSelectYes.getText().toString());
    }

    @Test
    public void cameraControlsAndExitConfirmation() throws Exception {
        EyeCameraActivity activity = ready();
        // Two flash taps turn the torch on and then off.
        activity.flashButton.performClick();
        assertEquals(TorchState.ON, (int) activity.camera.getCameraInfo().getTorchState().getValue());
        TestHost.run(600);
        activity.flashButton.performClick();
        assertEquals(TorchState.OFF, (int) activity.camera.getCameraInfo().getTorchState().getValue());

        TestHost.run(600);
        // Switches the lens and waits until the camera reports that it faces front.
        activity.frontChangeButton.performClick();
        TestHost.until(() -> activity.camera.getCameraInfo().getLensFacing() == CameraSelector.LENS_FACING_FRONT);

        // A two-finger spread zooms in, and lifting the last finger focuses there.
        long now = SystemClock.uptimeMillis();
        // The first finger lands at x = 100 and the second at x = 200; the moves widen the gap to
        // 200 and then 300 px, so the zoom ratio rises above 1.
        activity.onTouchEvent(touch(now, MotionEvent.ACTION_DOWN, 100, 200));
        // Pointer index 1 is shifted into the action bits, so this reads as the second finger
        // going down.
        activity.onTouchEvent(touch(now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200));
        activity.onTouchEvent(touch(now + 50, MotionEvent.ACTION_MOVE, 50, 250));
        activity.onTouchEvent(touch(now + 100, MotionEvent.ACTION_MOVE, 0, 300));
        assertTrue(activity.camera.getCameraInfo().getZoomState().getValue().getZoomRatio() > 1.0f);
        // A one-pointer ACTION_UP at (60, 90) lifts the last finger, and the screen sets a single
        // autofocus point.
        activity.onTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, 60, 90, 0));
        assertEquals(1, activity.camera.getCameraControl().getFocusMeteringAction().getMeteringPointsAf().size());

        capture(activity, RIGHT, () -> activity.rightCaptured);
        // With an eye taken, back asks before leaving; the negative button, labelled camera_exit,
        // finishes the screen.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.camera_exit), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestHost.run(100);
        assertTrue(activity.isFinishing());
    }

    /** Two fingers on a horizontal line, left and right of x = 150 by the given spread. */
    private static MotionEvent touch(long time, int action, int left, int right) {
        // Pointer 0 keeps id 0 and pointer 1 gets id 1, so the two fingers are told apart.
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        properties[1].id = 1;
        coords[0].x = left;
        coords[1].x = right;
        coords[0].y = coords[1].y = 100;
        // ACTION_DOWN carries only the first finger; every other action carries both.
        int count = action == MotionEvent.ACTION_DOWN ? 1 : 2;
        // The down time is 100 ms before the event time; x and y precision are 1 and all the other
        // arguments are zero.
        return MotionEvent.obtain(time - 100, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void withoutCameraPermissionTheScreenAsksForIt() throws Exception {
        modelsInPlace();
        // Only the right eye is chosen and CAMERA is denied, so the screen opens on its permission
        // view.
        new SessionStore(RuntimeEnvironment.getApplication()).prefs.edit().putBoolean("EyeRight", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        EyeCameraActivity activity = start().get();
        assertEquals(View.VISIBLE, activity.cameraAllowView.getVisibility());
        assertEquals(activity.getString(R.string.allow_camera_ment), activity.allowPermissionText.getText().toString());
        activity.cameraEnableButton.performClick();
        // The enable button requests permissions with the screen's own request code.
        assertEquals(activity.permissionRequestCode, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // 0 is PackageManager.PERMISSION_GRANTED; once granted, the permission view hides and the
        // search view shows.
        activity.onRequestPermissionsResult(activity.permissionRequestCode, activity.permissions, new int[]{0, 0});
        assertEquals(View.GONE, activity.cameraAllowView.getVisibility());
        assertEquals(View.VISIBLE, activity.searchParentView.getVisibility());
    }
}
