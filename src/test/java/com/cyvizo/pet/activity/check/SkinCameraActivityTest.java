/*
 * Drives the skin-check camera screen against the test server: the first-run guide and the part
 * choice stored in prefs, one photo per chosen part saved in the external "skin" folder,
 * previewing and deleting a photo, and the ERROR, RETRY and OK upload answers. The colour handed
 * to the fake camera, BRIGHT or DARK, decides how a shot is judged. Every test starts with an
 * emptied photo folder and its own server, and waits for the camera before acting.
 */
package com.cyvizo.pet.activity.check;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.cyvizo.pet.activity.menu1.PinchSkinActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.common.SessionStore;
import server.VetServer;
import support.TestHost;

@RunWith(RobolectricTestRunner.class)
public class SkinCameraActivityTest {
    /**
     * Frame colours in ARGB; in the upload test a BRIGHT ear with a DARK foot gets the foot sent
     * back for a retake.
     */
    private static final int BRIGHT = 0xFFC89664, DARK = 0xFF101010;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private VetServer server;
    private SharedPreferences prefs;
    private File skin;

    @Before
    public void setUp() throws Exception {
        // The served folder stays empty; no model files are written for the skin screen.
        server = TestHost.startServer(folder.newFolder());
        prefs = new SessionStore(RuntimeEnvironment.getApplication()).prefs;
        skin = RuntimeEnvironment.getApplication().getExternalFilesDir("skin");
        // Removes photos left by an earlier test; listFiles returns null when the folder cannot be
        // listed, hence the empty-array fallback.
        File[] old = skin.listFiles();
        for (File file : old == null ? new File[0] : old) file.delete();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SkinCameraActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SkinCameraActivity.class).putExtra("petType", "DOG");
        SkinCameraActivity activity = Robolectric.buildActivity(SkinCameraActivity.class, intent).setup().get();
        // setup() returns before the camera is bound, so tests wait for it.
        TestHost.until(() -> activity.camera != null);
        return activity;
    }

    /** Ear and foot chosen earlier, guide seen. */
    private SkinCameraActivity startWithEarAndFoot() {
        // These keys skip the guide and the part popup and choose ear and foot only, so ear is
        // taken first and foot second.
        prefs.edit().putBoolean("GuildSkin", true).putBoolean("SkinSelect", true)
                .putBoolean("SkinEar", true).putBoolean("SkinFoot", true).commit();
        return start();
    }

    /** Presses the capture button with the camera seeing color, until the part counts as taken. */
    private void shoot(SkinCameraActivity activity, int color, BooleanSupplier taken) {
        ProcessCameraProvider.setPicture(TestHost.picture(color));
        // Capture fires on an ACTION_UP touch dispatched to the button.
        activity.captureButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        TestHost.until(taken);
        // Gives the screen time to settle after the part counts as taken.
        TestHost.run(1000);
    }

    private String[] photos() {
        // Sorted so comparisons do not depend on the order in which the file system lists names.
        String[] names = skin.list();
        Arrays.sort(names);
        return names;
    }

    /**
     * Presses a button on the latest dialog, then lets its action run.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        TestHost.run(10);
    }

    @Test
    public void guidePagesThenThePartChoiceIsStored() {
        SkinCameraActivity activity = start();
        // Each of the five guide pages passes on a tap; afterwards GuildSkin is set and the part
        // popup shows.
        for (View page : new View[]{activity.activityGuideSkin1, activity.activityGuideSkin2, activity.activityGuideSkin3,
                activity.activityGuideSkin4, activity.activityGuideSkin5}) {
            assertEquals(View.VISIBLE, page.getVisibility());
            page.performClick();
        }
        assertTrue(prefs.getBoolean("GuildSkin", false));
        assertEquals(View.VISIBLE, activity.popSkinSelectView.getVisibility());
        // selectSkin1 and selectSkin3 are ear and foot, as the "Ear, Foot check" label and the
        // stored keys show.
        activity.selectSkin1.performClick();
        activity.selectSkin3.performClick();
        assertEquals("Ear, Foot check", activity.popSkinSelectYes.getText().toString());
        activity.popSkinSelectYes.performClick();
        assertEquals(View.GONE, activity.popSkinSelectView.getVisibility());
        assertTrue(prefs.getBoolean("SkinSelect", false) && prefs.getBoolean("SkinEar", false) && prefs.getBoolean("SkinFoot", false));
        assertFalse(prefs.getBoolean("SkinBelly", false) || prefs.getBoolean("SkinEtc", false));

        // A second screen reads the stored choice: no guide and no popup, with skinMenu3Parent
        // shown and skinMenu2Parent hidden.
        SkinCameraActivity again = start();
        assertEquals(View.GONE, again.activityGuideSkin1.getVisibility());
        assertEquals(View.GONE, again.popSkinSelectView.getVisibility());
        assertEquals(View.GONE, again.skinMenu2Parent.getVisibility());
        assertEquals(View.VISIBLE, again.skinMenu3Parent.getVisibility());
        // Nothing taken yet: the screen closes without asking.
        again.closeButton.performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void onePhotoPerPartInOrderThenPreviewDeletesOne() {
        SkinCameraActivity activity = startWithEarAndFoot();
        // The first shot fills ear only; foot is now pending with its marker shown, and send stays
        // hidden until every chosen part is taken.
        shoot(activity, BRIGHT, () -> activity.earPhotoTaken);
        assertFalse(activity.footPhotoTaken);
        assertEquals(View.VISIBLE, activity.skinMenu3Now.getVisibility());
        assertTrue(activity.sendButton.getVisibility() != View.VISIBLE);
        // With a photo taken the exit asks; Cancel keeps the screen.
        activity.closeButton.performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.isFinishing());

        shoot(activity, BRIGHT, () -> activity.footPhotoTaken);
        assertArrayEquals(new String[]{"ear.png", "foot.png"}, photos());
        assertEquals(View.VISIBLE, activity.sendButton.getVisibility());

        // Opens the preview with request code 5005; deleting there and closing hands the change
        // back, so foot is cleared, send hides and foot is pending again.
        activity.skinMenu3.performClick();
        IntentForResult preview = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(5005, preview.requestCode);
        PinchSkinActivity pinch = Robolectric.buildActivity(PinchSkinActivity.class, preview.intent).setup().get();
        pinch.deleteButton.performClick();
        TestHost.run(20);
        pinch.closeLayout.performClick();
        shadowOf(activity).receiveResult(preview.intent, shadowOf(pinch).getResultCode(), shadowOf(pinch).getResultIntent());
        TestHost.run(20);
        assertTrue(activity.earPhotoTaken);
        assertFalse(activity.footPhotoTaken);
        assertEquals(View.GONE, activity.sendButton.getVisibility());
        assertEquals(View.VISIBLE, activity.skinMenu3Now.getVisibility());
    }

    @Test
    public void captureWithNoPartPendingTakesNothing() throws Exception {
        SkinCameraActivity activity = startWithEarAndFoot();
        shoot(activity, BRIGHT, () -> activity.earPhotoTaken);
        shoot(activity, BRIGHT, () -> activity.footPhotoTaken);
        // A RETRY that lists no part keeps both photos and shows the capture button again.
        activity.parseDiagnosisResult("{\"status\":\"RETRY\",\"data\":[]}");
        activity.errorDiagConfirm.performClick();
        TestHost.run(20);
        assertEquals(View.VISIBLE, activity.pickCardView.getVisibility());
        // With no part pending, the capture press adds or replaces nothing, so only the two photos
        // remain.
        activity.captureButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        TestHost.run(1000);
        assertArrayEquals(new String[]{"ear.png", "foot.png"}, photos());
    }

    @Test
    public void uploadAnswersErrorRetryAndOk() throws Exception {
        SkinCameraActivity activity = startWithEarAndFoot();
        // No photo taken: the server answers ERROR, and the send button comes back.
        activity.sendButton.performClick();
        TestHost.until(() -> ShadowDialog.getLatestDialog() != null);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.GONE, activity.loadingParentView.getVisibility());
        // Closing the error dialog releases the input lock and enables send again.
        assertTrue(activity.sendButton.isEnabled() && !activity.inputLocked);

        shoot(activity, BRIGHT, () -> activity.earPhotoTaken);
        shoot(activity, DARK, () -> activity.footPhotoTaken);
        activity.sendButton.performClick();
        // The answer names FOOT as the part to retake, so the sheet holds one page and the first
        // skin item is "FOOT".
        TestHost.until(() -> activity.bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED);
        assertEquals(1, activity.viewPager.getAdapter().getCount());
        assertEquals("FOOT", activity.skinItems.get(0).getString(0));
        // The sheet's guide button confirms the sheet and opens the skin guide.
        activity.popGuideButton.performClick();
        TestHost.run(400);
        IntentForResult guide = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ReactGuidInfoActivity.class.getName(), guide.intent.getComponent().getClassName());
        // The guide opens with request code 8001 and isSkin true; foot is cleared and pending
        // again, while ear stays.
        assertEquals(8001, guide.requestCode);
        assertTrue(guide.intent.getBooleanExtra("isSkin", false));
        assertTrue(activity.earPhotoTaken);
        assertFalse(activity.footPhotoTaken);
        assertEquals(View.VISIBLE, activity.skinMenu3Now.getVisibility());

        shoot(activity, BRIGHT, () -> activity.footPhotoTaken);
        activity.sendButton.performClick();
        // A fresh foot shot and a send give RESULT_OK with both file names in the result JSON.
        TestHost.until(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JSONObject result = new JSONObject(shadowOf(activity).getResultIntent().getStringExtra("result"));
        assertEquals("OK", result.getString("status"));
        assertEquals("[\"ear.png\",\"foot.png\"]", result.getJSONArray("files").toString());
    }
}
