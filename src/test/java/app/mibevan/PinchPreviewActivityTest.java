/*
 * Opens the preview with the two photo flags and a start page, then drives delete, close and back.
 * It reads the flags the screen returns when it finishes.
 */
package app.mibevan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


import support.TestHost;

@RunWith(RobolectricTestRunner.class)
public class PinchPreviewActivityTest {

    private static ActivityController<PinchPreviewActivity> open(boolean right, boolean left, int position) {
        TestHost.picasso();
        // The flag array is right then left, and position is the page to open on.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PinchPreviewActivity.class)
                .putExtra("ImageCheck", new boolean[]{right, left}).putExtra("position", position);
        return Robolectric.buildActivity(PinchPreviewActivity.class, intent).setup();
    }

    private static boolean[] result(PinchPreviewActivity activity) {
        // Advances the test clock 1100 ms, after which the screen is expected to have finished
        // with RESULT_OK.
        TestHost.run(1100);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getBooleanArrayExtra("ImageCheck");
    }

    @Test
    public void deleteStepsBackAndCloseReturnsWhatIsLeft() throws Exception {
        PinchPreviewActivity activity = open(true, true, 1).get();
        // With both photos present, page 1 is the left one and the counter shows 2/2.
        assertEquals(1, activity.pager.getCurrentItem());
        assertEquals("2/2", activity.countText.getText().toString());
        // A double tap deletes one photo.
        TestHost.tap(activity.deleteButton);
        TestHost.tap(activity.deleteButton);
        // After 200 ms the pager is back on page 0, with one page left.
        TestHost.run(200);
        assertEquals(0, activity.pager.getCurrentItem());
        assertEquals(1, activity.pager.getAdapter().getCount());
        // With a single photo the counter is hidden, and delete stays usable for the last photo.
        assertEquals(View.GONE, activity.countText.getVisibility());
        assertTrue(activity.deleteButton.isEnabled());
        activity.closeButton.performClick();
        // The deleted left photo's flag is now false; the right one is kept.
        assertArrayEquals(new boolean[]{true, false}, result(activity));
    }

    @Test
    public void lastDeleteAndBackReturnTheFlags() throws Exception {
        PinchPreviewActivity deleted = open(false, true, 1).get();
        // With only the left photo, position 1 lands on page 0, the only page.
        assertEquals(0, deleted.pager.getCurrentItem());
        // Deleting the only photo clears both flags and ends the screen.
        deleted.deleteButton.performClick();
        TestHost.run(200);
        assertArrayEquals(new boolean[]{false, false}, result(deleted));

        PinchPreviewActivity back = open(true, false, 0).get();
        // Back returns the flags as they came in.
        back.onBackPressed();
        assertArrayEquals(new boolean[]{true, false}, result(back));
    }
}
