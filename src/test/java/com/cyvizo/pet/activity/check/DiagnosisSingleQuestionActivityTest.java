/*
 * Runs DiagnosisSingleQuestionActivity against a local VetServer that has no model files. It
 * checks what the screen fills in from the server's answer for a known disease, and what stays
 * empty for an unknown one. It also checks the close button and the pull gesture.
 */
package com.cyvizo.pet.activity.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cyvizo.pet.R;
import com.cyvizo.pet.vet.pulltorefresh.FPullToRefreshView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.VetServer;
import support.TestHost;

@RunWith(RobolectricTestRunner.class)
public class DiagnosisSingleQuestionActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private VetServer server;

    @Before
    public void setUp() throws Exception {
        // The models folder is empty; only the server's information and image routes are used.
        server = TestHost.startServer(folder.newFolder("models"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private DiagnosisSingleQuestionActivity start(String diagName) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiagnosisSingleQuestionActivity.class);
        // The screen's inputs: disease name, pet type and body part.
        intent.putExtra("diagName", diagName).putExtra("petType", "DOG").putExtra("part", "EYE");
        return Robolectric.buildActivity(DiagnosisSingleQuestionActivity.class, intent).setup().get();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void knownDiseaseFillsTitleImagesAndOneRowPerEntry() {
        DiagnosisSingleQuestionActivity activity = start("conjunctivitis");
        // Waits for the fetch to finish; conjunctivitis yields two rows.
        TestHost.until(() -> activity.rowContainer.getChildCount() == 2);
        assertEquals("Conjunctivitis", activity.titleText.getText().toString());

        // The first row has one paragraph: the second paragraph and the middle view are gone, and
        // the last view is shown.
        View one = activity.rowContainer.getChildAt(0);
        assertEquals("What is it?", text(one, R.id.row_title));
        assertTrue(text(one, R.id.row_contents1).startsWith("Inflammation of the thin membrane"));
        assertEquals(View.GONE, one.findViewById(R.id.middle_view).getVisibility());
        assertEquals(View.GONE, one.findViewById(R.id.row_contents2).getVisibility());
        assertEquals(View.VISIBLE, one.findViewById(R.id.last_view).getVisibility());

        // The second row has two paragraphs with the middle view shown between them; its last view
        // is invisible, so it keeps its space.
        View two = activity.rowContainer.getChildAt(1);
        assertEquals("Redness, swelling, discharge and squinting.", text(two, R.id.row_contents1));
        assertTrue(text(two, R.id.row_contents2).startsWith("Keep the eye clean"));
        assertEquals(View.VISIBLE, two.findViewById(R.id.middle_view).getVisibility());
        assertEquals(View.VISIBLE, two.findViewById(R.id.row_contents2).getVisibility());
        assertEquals(View.INVISIBLE, two.findViewById(R.id.last_view).getVisibility());

        // Picasso fetched both images from the server's image route and set them on the views.
        TestHost.until(() -> activity.leftImage.getDrawable() != null && activity.rightImage.getDrawable() != null);
    }

    @Test
    public void unknownDiseaseLeavesTheScreenAsItWas() {
        DiagnosisSingleQuestionActivity activity = start("nosuch");
        // The local server's 404 ERROR answer arrives well within this time.
        TestHost.run(3000);
        // Title, rows and left image all stay empty after the ERROR answer.
        assertEquals("", activity.titleText.getText().toString());
        assertEquals(0, activity.rowContainer.getChildCount());
        assertNull(activity.leftImage.getDrawable());
    }

    @Test
    public void closeFinishesAndPullFetchesAgain() {
        DiagnosisSingleQuestionActivity closed = start("dermatitis");
        // The top close view ends the screen.
        closed.topCloseView.performClick();
        assertTrue(closed.isFinishing());

        DiagnosisSingleQuestionActivity activity = start("dermatitis");
        FPullToRefreshView pull = activity.findViewById(R.id.view_pull);
        View content = pull.getChildAt(0);
        // All the events share one down time; only their action and y change.
        long now = SystemClock.uptimeMillis();
        // A down at y 10, then moves to 100 and 300; the move to 100 is past the touch slop, so
        // the pull view takes the gesture.
        int[][] gesture = {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_MOVE, 300}};
        for (int[] step : gesture) {
            // x stays at 50, and the meta state is 0.
            pull.dispatchTouchEvent(MotionEvent.obtain(now, now, step[0], 50, step[1], 0));
        }
        // 300 minus the down y of 10 gives the content's shift of 290.
        assertEquals(290, content.getTranslationY(), 0);
        // Let go this far down, the screen is made anew and fetches its information again.
        pull.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 300, 0));
        // 100 ms lets the refresh run.
        TestHost.run(100);
        // Refreshing here recreates the activity, so the old instance is destroyed.
        assertTrue(activity.isDestroyed());
    }
}
