/*
 * Plain mutable holder: setMode stores any int without checking it against the listed modes.
 */
package util;

/**
 * Holds the capture mode of a check screen: 2 while a capture runs, 3 once it stopped and the
 * screen waits for the capture button, 0 after a skin photo was taken.
 */
public final class CaptureController {
    public int mode;

    public final void setMode(int mode) {
        this.mode = mode;
    }
}
