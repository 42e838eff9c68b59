/*
 * Background flip for the popup's Flip item, with the same steps as FlipButtonRunnable. On
 * OutOfMemoryError it posts FlipMenuErrorRunnable, then FlipMenuDoneRunnable in every case.
 */
package app.scan.ui;

import android.graphics.Bitmap;

public class FlipMenuRunnable implements Runnable {
    final MoreOptionsMenuListener menuListener;

    public FlipMenuRunnable(MoreOptionsMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void run() {
        try {
            Bitmap bitmap = menuListener.moreOptions.fragment.currentBitmap;
            // The Original and Gray filters read the parity of flipCount to reapply the mirror.
            menuListener.moreOptions.fragment.flipCount++;

            bitmap = ResultFragment.flipHorizontally(menuListener.moreOptions.fragment, bitmap);
            menuListener.moreOptions.fragment.currentBitmap = bitmap;
        } catch (OutOfMemoryError e) {
            menuListener.moreOptions.fragment.getActivity().runOnUiThread(new FlipMenuErrorRunnable(this, e));
        }
        menuListener.moreOptions.fragment.getActivity().runOnUiThread(new FlipMenuDoneRunnable(this));
    }
}
