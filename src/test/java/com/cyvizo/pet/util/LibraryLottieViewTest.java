/*
 * Builds LibraryLottieView in a bare activity, first with asset, autoplay and loop attributes,
 * which must load a composition and animate. It is built again with no attributes, which must load
 * and play nothing.
 */
package com.cyvizo.pet.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cyvizo.pet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import support.TestHost;

@RunWith(RobolectricTestRunner.class)
public class LibraryLottieViewTest {

    @Test
    public void loadsPlaysAndLoopsFromItsAttributesAndNothingWithout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LibraryLottieView view = new LibraryLottieView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.lottie_assetFileName, "pulse.json")
                .addAttribute(R.attr.lottie_autoPlay, "true")
                .addAttribute(R.attr.lottie_loop, "true").build());
        // The composition loads asynchronously, so the main looper is run until it is set.
        TestHost.until(() -> view.getComposition() != null);
        // The test's window is never shown: the drawable plays once it is made visible.
        view.getDrawable().setVisible(true, false);
        assertTrue(view.isAnimating());
        // Robolectric's animators run an INFINITE repeat count as 1.
        assertEquals(1, view.getRepeatCount());

        LibraryLottieView plain = new LibraryLottieView(activity);
        // 100 ms of app clock give any load the chance to show, so the results below show that
        // none was started.
        TestHost.run(100);
        assertNull(plain.getComposition());
        assertFalse(plain.isAnimating());
        assertEquals(0, plain.getRepeatCount());
    }
}
