/*
 * Opens the skin photo preview with one flag per part slot and a starting position, then checks
 * how a delete moves the pager and the counter, and which flag array and result code come back on
 * close or back.
 */
package com.cyvizo.pet.activity.menu1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.TestHost;

@RunWith(RobolectricTestRunner.class)
public class PinchSkinActivityTest {

    private static PinchSkinActivity open(boolean[] files, int position) {
        TestHost.picasso();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PinchSkinActivity.class)
                .putExtra("isfile", files).putExtra("position", position);
        return Robolectric.buildActivity(PinchSkinActivity.class, intent).setup().get();
    }

    /**
     * Checks that the screen finished and returned the expected code along with the flag array
     * under "isfile".
     */
    private static void assertResult(PinchSkinActivity activity, int code, boolean... flags) {
        assertTrue(activity.isFinishing());
        assertEquals(code, shadowOf(activity).getResultCode());
        assertArrayEquals(flags, shadowOf(activity).getResultIntent().getBooleanArrayExtra("isfile"));
    }

    @Test
    public void deleteStepsBackAndCloseReportsTheRemovalAsOk() throws Exception {
        // Slots 0, 2 and 3 hold photos, so the pager has three pages and position 2 is the third,
        // slot 3; deleting it clears slot 3 and steps back to page 2 of 2, so the result is true,
        // false, true, false with RESULT_OK.
        PinchSkinActivity activity = open(new boolean[]{true, false, true, true}, 2);
        assertEquals(2, activity.pager.getCurrentItem());
        assertEquals("3/3", activity.countText.getText().toString());
        // A double tap deletes one photo.
        TestHost.tap(activity.deleteButton);
        TestHost.tap(activity.deleteButton);
        TestHost.run(20);
        assertEquals(1, activity.pager.getCurrentItem());
        assertEquals("2/2", activity.countText.getText().toString());
        activity.closeLayout.performClick();
        assertResult(activity, Activity.RESULT_OK, true, false, true, false);
    }

    @Test
    public void backWithoutChangeIsCanceledAndLastDeleteClearsAll() throws Exception {
        // Going back with nothing changed returns the flags as given, with RESULT_CANCELED.
        PinchSkinActivity unchanged = open(new boolean[]{false, true, false, false}, 0);
        unchanged.onBackPressed();
        assertResult(unchanged, Activity.RESULT_CANCELED, false, true, false, false);

        // Deleting the only photo clears every flag, and the screen closes by itself with
        // RESULT_OK.
        PinchSkinActivity deleted = open(new boolean[]{false, true, false, false}, 0);
        deleted.deleteButton.performClick();
        TestHost.run(20);
        assertResult(deleted, Activity.RESULT_OK, false, false, false, false);
    }
}
