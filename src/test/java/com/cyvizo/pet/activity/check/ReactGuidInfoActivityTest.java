/*
 * Opens the guide screen with isSkin false and then true, checking that each shows only its own
 * guide text and that the close button finishes the screen.
 */
package com.cyvizo.pet.activity.check;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.cyvizo.pet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReactGuidInfoActivityTest {

    /**
     * Builds the screen with the flag, reads guide_text, then taps guide_close and checks that the
     * screen finishes before returning the text.
     */
    private static String guide(boolean skin) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReactGuidInfoActivity.class).putExtra("isSkin", skin);
        ReactGuidInfoActivity activity = Robolectric.buildActivity(ReactGuidInfoActivity.class, intent).setup().get();
        String text = ((TextView) activity.findViewById(R.id.guide_text)).getText().toString();
        activity.findViewById(R.id.guide_close).performClick();
        assertTrue(activity.isFinishing());
        return text;
    }

    @Test
    public void showsTheEyeOrTheSkinGuideAndCloses() {
        String eye = guide(false);
        assertTrue(eye.contains("Tap the eye you want to check."));
        assertTrue(!eye.contains("Choose the parts"));
        String skin = guide(true);
        assertTrue(skin.contains("Choose the parts to check."));
        assertTrue(!skin.contains("Tap the eye"));
    }
}
