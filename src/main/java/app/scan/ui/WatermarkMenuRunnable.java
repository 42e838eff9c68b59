/*
 * Posted to the UI thread for the popup's Watermark item. It checks the fragment reference and
 * returns early only on a WindowManager.BadTokenException; in every other case run ends by
 * throwing NullPointerException.
 */
package app.scan.ui;

import android.view.WindowManager;

import java.util.Objects;

public class WatermarkMenuRunnable implements Runnable {
    final MoreOptionsMenuListener menuListener;

    public WatermarkMenuRunnable(MoreOptionsMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void run() {
        try {
            Objects.requireNonNull(menuListener.moreOptions.fragment);
        } catch (WindowManager.BadTokenException e) {
            return;
        }
        // the watermark preview is unavailable; this always throws
        throw new NullPointerException();
    }
}
