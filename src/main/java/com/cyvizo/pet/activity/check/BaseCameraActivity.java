/*
 * Gives the eye and skin screens one place for their stored choices. Each getter and setter opens
 * SessionStore's preferences afresh, and setters apply the write in the background, so any screen
 * reads back a new value at once. The flags rightCaptured, leftCaptured and introShown are not
 * stored and last only as long as this activity instance. The helpers scale a view, stop
 * animations, save a screenshot and make photo files, each guarding its own edge case.
 */
package com.cyvizo.pet.activity.check;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.common.SessionStore;
import app.permission.PermissionActivity;

/**
 * Base of the eye and skin check screens: the measured search area, the stored choice of eyes and
 * skin parts in the "CyvizoHos" preferences, and the helpers both screens share.
 */
public class BaseCameraActivity extends PermissionActivity {
    public int viewWidth;
    public int viewHeight;
    public int baseWidth;
    /**
     * Per-screen capture flags, cleared together by resetEyeState.
     */
    public boolean rightCaptured = false;
    public boolean leftCaptured = false;
    public boolean introShown = false;

    public final SharedPreferences prefs() {
        // Opens a new SessionStore on each call; the preferences it exposes are shared by every
        // screen.
        return new SessionStore(this).prefs;
    }

    public final boolean isLargeScreen() {
        // Every getter here returns false for a key that was never stored.
        return prefs().getBoolean("DeviceWidth", false);
    }

    public final boolean hasRightEye() {
        return prefs().getBoolean("EyeRight", false);
    }

    public final boolean hasLeftEye() {
        return prefs().getBoolean("EyeLeft", false);
    }

    public final void setRightSelected(boolean selected) {
        prefs().edit().putBoolean("EyeRight", selected).apply();
    }

    public final void setLeftSelected(boolean selected) {
        prefs().edit().putBoolean("EyeLeft", selected).apply();
    }

    /** True once a choice of eyes has been stored. */
    public final boolean isEyeSelectionDone() {
        // Checks only that EyeRight exists. setRightSelected writes it with either value, so
        // storing false still counts as done.
        return prefs().contains("EyeRight");
    }

    /** Forgets both eye captures, so a new choice starts from the first eye. */
    public final void resetEyeState() {
        rightCaptured = false;
        leftCaptured = false;
    }

    /** Whether the intro circle has been shown on this screen; asking counts as showing it. */
    public final boolean isIntroShown() {
        boolean shown = introShown;
        // The first call returns false and marks the intro as shown; every later call returns
        // true.
        introShown = true;
        return shown;
    }

    public final boolean hasEar() {
        return prefs().getBoolean("SkinEar", false);
    }

    public final boolean hasBelly() {
        return prefs().getBoolean("SkinBelly", false);
    }

    public final boolean hasFoot() {
        return prefs().getBoolean("SkinFoot", false);
    }

    public final boolean hasEtc() {
        return prefs().getBoolean("SkinEtc", false);
    }

    public final void setEarSelected(boolean selected) {
        prefs().edit().putBoolean("SkinEar", selected).apply();
    }

    public final void setBellySelected(boolean selected) {
        prefs().edit().putBoolean("SkinBelly", selected).apply();
    }

    public final void setFootSelected(boolean selected) {
        prefs().edit().putBoolean("SkinFoot", selected).apply();
    }

    public final void setEtcSelected(boolean selected) {
        prefs().edit().putBoolean("SkinEtc", selected).apply();
    }

    /**
     * Scales the layout around its centre by the factor. A circle that is not laid out (width 0,
     * its screen part hidden) gives no finite factor, and the layout keeps its scale.
     */
    public final void scaleLayout(View layout, float factor) {
        // For example, 300f/0 gives Infinity and 0f/0 gives NaN, and both are ignored.
        if (Float.isNaN(factor) || Float.isInfinite(factor)) {
            return;
        }
        layout.setScaleX(factor);
        layout.setScaleY(factor);
    }

    /** Stops the capture animations of the search circle. */
    public final void resetAnimations(RelativeLayout layout, View alphaView, View circleInner, View circleOuter) {
        layout.clearAnimation();
        alphaView.clearAnimation();
        circleInner.clearAnimation();
        circleOuter.clearAnimation();
    }

    /** Saves what the layout shows as screenshot.png in the app's files folder. */
    public final void takeScreenshot(FrameLayout layout) {
        // A view that is not laid out has zero size, and createBitmap rejects zero dimensions.
        if (layout.getWidth() == 0 || layout.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        // The same file is written each time, so a new screenshot replaces the old one; a write
        // error is only logged.
        try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), "screenshot.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The bitmap is recycled whether or not the write worked, which frees its pixels.
        bitmap.recycle();
    }

    /** A new empty file for the part's photo in the skin folder, where the capture renames it. */
    public final File createSkinFile(String part) throws IOException {
        // The skin folder inside the app's external files folder; mkdirs does nothing if it
        // already exists.
        File folder = getExternalFilesDir("skin");
        folder.mkdirs();
        // createTempFile needs a part name of at least three characters and adds a unique number,
        // e.g. "EAR" gives a name like EAR123.png.
        return File.createTempFile(part, ".png", folder);
    }
}
