/*
 * Builds and shows AppCompat alert dialogs that cannot be cancelled and reports the pressed button
 * to a ResultCallback as an int: 0 for the confirming action and 1 for the cancelling or alternate
 * one. Each of the three show methods takes the same path: return early if the activity is
 * finishing, set the title only when it is non-empty, set the message, attach the buttons, then
 * create and show. From API 28 up, two-button dialogs put the cancel-side label in the positive
 * slot and the confirm-side label in the negative slot, and below API 28 the slots are reversed.
 * The reported code stays tied to the label, not the slot. No state is kept between calls.
 */
package app.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import com.cyvizo.pet.R;

/**
 * Holds only static methods and keeps no fields, so each call builds its dialog from its arguments
 * alone.
 */
public final class DialogHelper {

    /**
     * Receives 0 or 1 from a button handler. Every handler checks for null first, so callers may
     * pass no callback and the buttons still close the dialog.
     */
    public interface ResultCallback {

        void onResult(int result);
    }

    /**
     * Shows a dialog whose button labels come from string resources chosen by mode. Mode 0 gives a
     * single common_confirm button that reports 0, and mode 1 gives a single common_cancel button
     * that reports 1. Mode 2 pairs common_confirm (0) with common_cancel (1), and mode 4 pairs
     * logout (0) with common_cancel (1). Mode 14 gives a single update_3 button that reports 0,
     * and mode 22 pairs mode_3_close (0) with mode_3_re (1). Any other mode matches no case and
     * adds no button.
     */
    public static void showModeDialog(Activity activity, String title, CharSequence message, int mode, final ResultCallback callback) {
        if (activity instanceof Activity) {
            // If the activity is finishing, the method returns without showing anything, so the
            // callback is never invoked for that call.
            if (activity.isFinishing()) {
                return;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Back presses and outside touches do not close the dialog, so it closes only through a
        // button handler, which reports a result before dismissing.
        builder.setCancelable(false);
        // A null or empty title is skipped, leaving the dialog without a title area.
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        switch (mode) {
            case 0:
                builder.setPositiveButton(activity.getString(R.string.common_confirm), new Dialog.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        if (callback != null) {
                            callback.onResult(0);
                        }
                        dialogInterface.dismiss();
                    }
                });
                break;
            case 1:
                builder.setPositiveButton(activity.getString(R.string.common_cancel), new Dialog.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        if (callback != null) {
                            callback.onResult(1);
                        }
                        dialogInterface.dismiss();
                    }
                });
                break;
            case 2:
                // O_MR1 is API 27, so this branch runs on API 28 and later. On API 30, for
                // example, common_cancel takes the positive slot and still reports 1, while
                // common_confirm takes the negative slot and still reports 0.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                    builder.setPositiveButton(activity.getString(R.string.common_cancel), new Dialog.OnClickListener() {
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            if (callback != null) {
                                callback.onResult(1);
                            }
                            dialogInterface.dismiss();
                        }
                    });
                    builder.setNegativeButton(activity.getString(R.string.common_confirm), new Dialog.OnClickListener() {
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            if (callback != null) {
                                callback.onResult(0);
                            }
                            dialogInterface.dismiss();
                        }
                    });
                    // Each branch of the if/else ends with its own break, so case 2 never runs on
                    // into case 4.
                    break;
                } else {
                    builder.setPositiveButton(activity.getString(R.string.common_confirm), new Dialog.OnClickListener() {
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            if (callback != null) {
                                callback.onResult(0);
                            }
                            dialogInterface.dismiss();
                        }
                    });
                    builder.setNegativeButton(activity.getString(R.string.common_cancel), new Dialog.OnClickListener() {
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            if (callback != null) {
                                callback.onResult(1);
                            }
                            dialogInterface.dismiss();
                        }
                    });
                    break;
                }
            case 4:
                // Follows the same API 28 slot swap as case 2, with logout in place of
                // common_confirm, so pressing logout always reports 0 whichever slot holds it.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                    builder.setPositiveButton(activity.getString(R.string.common_cancel), new Dialog.OnClickListener() {
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            if (callback != null) {
                                callback.onResult(1);
                            }
                            dialogInterface.dismiss();
                        }
                    });
                    builder.setNegativeButton(activity.getString(R.string.logout), new Dialog.OnClickListener() {
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            if (callback != null) {
                                callback.onResult(0);
                            }
                            dialogInterface.dismiss();
                        }
                    });
                    break;
                } else {
                    builder.setPositiveButton(activity.getString(R.string.logout), new Dialog.OnClickListener() {
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            if (callback != null) {
                                callback.onResult(0);
                            }
                            dialogInterface.dismiss();
                        }
                    });
                    builder.setNegativeButton(activity.getString(R.string.common_cancel), new Dialog.OnClickListener() {
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            if (callback != null) {
                                callback.onResult(1);
                            }
                            dialogInterface.dismiss();
                        }
                    });
                    break;
                }
            // A single button, so this dialog can only report 0.
            case 14:
                builder.setPositiveButton(activity.getString(R.string.update_3), new Dialog.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        if (callback != null) {
                            callback.onResult(0);
                        }
                        dialogInterface.dismiss();
                    }
                });
                break;
            case 22:
                // The labels are swapped between slots as in case 2. Whichever slot it sits in,
                // mode_3_re always reports 1 and mode_3_close always reports 0.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                    builder.setPositiveButton(activity.getString(R.string.mode_3_re), new Dialog.OnClickListener() {
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            if (callback != null) {
                                callback.onResult(1);
                            }
                            dialogInterface.dismiss();
                        }
                    });
                    builder.setNegativeButton(activity.getString(R.string.mode_3_close), new Dialog.OnClickListener() {
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            if (callback != null) {
                                callback.onResult(0);
                            }
                            dialogInterface.dismiss();
                        }
                    });
                    break;
                } else {
                    builder.setPositiveButton(activity.getString(R.string.mode_3_close), new Dialog.OnClickListener() {
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            if (callback != null) {
                                callback.onResult(0);
                            }
                            dialogInterface.dismiss();
                        }
                    });
                    builder.setNegativeButton(activity.getString(R.string.mode_3_re), new Dialog.OnClickListener() {
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            if (callback != null) {
                                callback.onResult(1);
                            }
                            dialogInterface.dismiss();
                        }
                    });
                    break;
                }
        }
        // Creating and showing the dialog touches views, so this method must be called on the UI
        // thread.
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows a dialog with labels supplied by the caller: left reports 0 and right reports 1. Mode
     * 1 shows only the left button, and any other mode shows both. For example, with mode 0, left
     * "No" and right "Yes" on API 29, "Yes" goes in the positive slot and reports 1, while "No"
     * goes in the negative slot and reports 0.
     */
    public static void showChoiceDialog(Activity activity, int mode, String title, CharSequence message, String left, String right, final ResultCallback callback) {
        if (activity instanceof Activity) {
            // Same early return as in showModeDialog: a finishing activity gets no dialog and no
            // callback.
            if (activity.isFinishing()) {
                return;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        // Every mode except 1 takes this two-button path, including negative and unknown values.
        if (mode != 1) {
            // From API 28 up, right takes the positive slot; below it, left does. The result codes
            // follow the label, not the slot.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                builder.setPositiveButton(right, new Dialog.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        if (callback != null) {
                            callback.onResult(1);
                        }
                        dialogInterface.dismiss();
                    }
                });
                builder.setNegativeButton(left, new Dialog.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        if (callback != null) {
                            callback.onResult(0);
                        }
                        dialogInterface.dismiss();
                    }
                });
            } else {
                builder.setPositiveButton(left, new Dialog.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        if (callback != null) {
                            callback.onResult(0);
                        }
                        dialogInterface.dismiss();
                    }
                });
                builder.setNegativeButton(right, new Dialog.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        if (callback != null) {
                            callback.onResult(1);
                        }
                        dialogInterface.dismiss();
                    }
                });
            }
        } else {
            // In single-button mode the right label is ignored, so the only possible result is 0.
            builder.setPositiveButton(left, new Dialog.OnClickListener() {
                public final void onClick(DialogInterface dialogInterface, int i) {
                    if (callback != null) {
                        callback.onResult(0);
                    }
                    dialogInterface.dismiss();
                }
            });
        }
        // Must run on the UI thread, as in showModeDialog.
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * confirmLabel reports 0 and cancelLabel reports 1, with the same API 28 slot swap as the other
     * dialogs.
     */
    public static void showConfirmDialog(Activity activity, String title, CharSequence message, String confirmLabel, String cancelLabel, final ResultCallback callback) {
        // Returns without a dialog or callback when the activity is finishing.
        if (activity instanceof Activity) {
            if (activity.isFinishing()) {
                return;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        // From API 28 up, cancelLabel sits in the positive slot; below that, confirmLabel does.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            builder.setPositiveButton(cancelLabel, new Dialog.OnClickListener() {
                public final void onClick(DialogInterface dialogInterface, int i) {
                    if (callback != null) {
                        callback.onResult(1);
                    }
                    dialogInterface.dismiss();
                }
            });
            builder.setNegativeButton(confirmLabel, new Dialog.OnClickListener() {
                public final void onClick(DialogInterface dialogInterface, int i) {
                    if (callback != null) {
                        callback.onResult(0);
                    }
                    dialogInterface.dismiss();
                }
            });
        } else {
            builder.setPositiveButton(confirmLabel, new Dialog.OnClickListener() {
                public final void onClick(DialogInterface dialogInterface, int i) {
                    if (callback != null) {
                        callback.onResult(0);
                    }
                    dialogInterface.dismiss();
                }
            });
            builder.setNegativeButton(cancelLabel, new Dialog.OnClickListener() {
                public final void onClick(DialogInterface dialogInterface, int i) {
                    if (callback != null) {
                        callback.onResult(1);
                    }
                    dialogInterface.dismiss();
                }
            });
        }
        // Must run on the UI thread, as with the other dialogs.
        Dialog dialog = builder.create();
        dialog.show();
    }

}
