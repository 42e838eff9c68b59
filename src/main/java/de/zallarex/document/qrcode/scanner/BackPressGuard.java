/*
 * Finishes the home screen at most once, using the static MainActivity.backPressed flag as a
 * latch.
 */
package de.zallarex.document.qrcode.scanner;

/**
 * Runs the home screen's back action once per press: MainActivity.backPressed is reset before
 * each press, so a second call within the same press does nothing.
 */
public class BackPressGuard {

    public static void check() {
        if (MainActivity.backPressed) {
            return;
        }
        // Set before finish(), so any further call before the flag is reset returns at once.
        MainActivity.backPressed = true;
        MainActivity.instance.finish();
    }
}
