/*
 * Robolectric tests for DialogHelper's three dialogs. Each test shows a dialog on a real test
 * activity, finds it as the latest dialog, clicks one button and runs the main looper. It then
 * checks the button's label, the single code sent to the callback, and that the dialog closed.
 */
package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {
    private AppCompatActivity activity;
    /**
     * Filled by the callback passed to DialogHelper; press empties it first, so each press is
     * checked on its own.
     */
    private final List<Integer> results = new ArrayList<>();

    @Before
    public void setUp() {
        // A fully created and resumed activity, which the dialogs need in order to show.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /** Presses the button and returns its label, after checking the code it reported. */
    private String press(int which, int expectedCode) {
        // The dialog just shown by the calling test.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button button = dialog.getButton(which);
        String label = button.getText().toString();
        results.clear();
        button.performClick();
        // Runs what the click posted to the main thread, so the callback and the dismiss have
        // happened before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one call with this code; no call or two calls would fail.
        assertEquals(List.of(expectedCode), results);
        assertFalse(dialog.isShowing());
        return label;
    }

    private void showMode(int mode) {
        // Same title and message for every mode; only the mode picks the buttons and codes.
        DialogHelper.showModeDialog(activity, "Title", "Message", mode, results::add);
    }

    @Test
    public void eachModeButtonReportsTheCodeOfItsLabel() {
        // Mode 0 has one button, Confirm, which reports 0.
        showMode(0);
        assertEquals("Confirm", press(DialogInterface.BUTTON_POSITIVE, 0));
        // Mode 1's only button is Cancel, and it reports 1.
        showMode(1);
        assertEquals("Cancel", press(DialogInterface.BUTTON_POSITIVE, 1));
        // From API 28 up the result-1 action takes the positive slot.
        showMode(2);
        assertEquals("Cancel", press(DialogInterface.BUTTON_POSITIVE, 1));
        // A second dialog of the same mode is needed, since the first was closed by the press.
        showMode(2);
        assertEquals("Confirm", press(DialogInterface.BUTTON_NEGATIVE, 0));
        // In mode 4 the 0 action is Log out.
        showMode(4);
        assertEquals("Cancel", press(DialogInterface.BUTTON_POSITIVE, 1));
        showMode(4);
        assertEquals("Log out", press(DialogInterface.BUTTON_NEGATIVE, 0));
        // Mode 14 sends 0 from its Update button.
        showMode(14);
        assertEquals("Update", press(DialogInterface.BUTTON_POSITIVE, 0));
        // Mode 22 reports 1 for Choose again and 0 for Check all.
        showMode(22);
        assertEquals("Choose again", press(DialogInterface.BUTTON_POSITIVE, 1));
        showMode(22);
        assertEquals("Check all", press(DialogInterface.BUTTON_NEGATIVE, 0));
    }

    @Test
    public void choiceAndConfirmDialogsReportLeftZeroRightOne() {
        // Mode 0 shows both given labels; the right label sits in the positive slot and reports 1.
        DialogHelper.showChoiceDialog(activity, 0, "T", "M", "Left", "Right", results::add);
        assertEquals("Right", press(DialogInterface.BUTTON_POSITIVE, 1));
        DialogHelper.showChoiceDialog(activity, 0, "T", "M", "Left", "Right", results::add);
        assertEquals("Left", press(DialogInterface.BUTTON_NEGATIVE, 0));
        // Mode 1 shows only the left button.
        DialogHelper.showChoiceDialog(activity, 1, "T", "M", "Left", "Right", results::add);
        // With the negative button hidden, the left label moves to the positive slot and still
        // reports 0.
        assertEquals("Left", press(DialogInterface.BUTTON_POSITIVE, 0));
        assertEquals(android.view.View.GONE,
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        // showConfirmDialog keeps the same rule: the first label reports 0 on the negative button,
        // the second reports 1 on the positive.
        DialogHelper.showConfirmDialog(activity, "T", "M", "Card", "Card2", results::add);
        assertEquals("Card2", press(DialogInterface.BUTTON_POSITIVE, 1));
        DialogHelper.showConfirmDialog(activity, "T", "M", "Card", "Card2", results::add);
        assertEquals("Card", press(DialogInterface.BUTTON_NEGATIVE, 0));
    }

    @Test
    public void pressWithoutCallbackDismissesAndFinishingActivityGetsNoDialog() {
        // A null title and a null callback: the press must still close the dialog without
        // throwing.
        DialogHelper.showModeDialog(activity, null, "Message", 0, null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // Once the activity is finishing, showModeDialog shows nothing, so the latest dialog is
        // still the one from above.
        activity.finish();
        DialogHelper.showModeDialog(activity, "Title", "Message", 0, results::add);
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }
}
