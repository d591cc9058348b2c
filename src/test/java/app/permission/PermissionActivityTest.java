/*
 * Checks that both of PermissionActivity's start methods open the eye check with petType DOG,
 * reading the two started intents back in order.
 */
package app.permission;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cyvizo.pet.activity.check.EyeCameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    @Test
    public void startMibeVanOpensTheEyeCheck() {
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        activity.start_MibeVan();
        activity.start_MibeVan_For();
        // Two calls were made above, so two intents are waiting.
        for (int i = 0; i < 2; i++) {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(EyeCameraActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("DOG", intent.getStringExtra("petType"));
        }
    }
}
