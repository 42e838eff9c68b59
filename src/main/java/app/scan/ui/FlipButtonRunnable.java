/*
 * Queued by FlipListener and run in the background. On OutOfMemoryError it posts
 * FlipButtonErrorRunnable to the UI thread, then FlipButtonDoneRunnable in every case, so the
 * error step runs first.
 */
package app.scan.ui;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Bottom-bar flip, with the same steps as FlipMenuRunnable. The flip returns a new bitmap, which
 * becomes currentBitmap.
 */
public class FlipButtonRunnable implements Runnable {
    final ResultFragment.FlipListener flipListener;
    final View view;

    public FlipButtonRunnable(ResultFragment.FlipListener flipListener, View view) {
        this.flipListener = flipListener;
        this.view = view;
    }

    @Override
    public void run() {
        try {
            Bitmap bitmap = flipListener.fragment.currentBitmap;
            // Counted before the flip, so a failed flip also stays counted until the error step
            // sets flipCount back to 0.
            flipListener.fragment.flipCount++;

            bitmap = ResultFragment.flipHorizontally(flipListener.fragment, bitmap);
            flipListener.fragment.currentBitmap = bitmap;
        } catch (OutOfMemoryError e) {
            flipListener.fragment.getActivity().runOnUiThread(new FlipButtonErrorRunnable(this, e));
        }
        flipListener.fragment.getActivity().runOnUiThread(new FlipButtonDoneRunnable(this));
    }
}
