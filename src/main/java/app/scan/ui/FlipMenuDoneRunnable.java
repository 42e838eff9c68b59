/*
 * Final UI-thread step of a flip chosen from the popup: shows currentBitmap, flipped or restored
 * by FlipMenuErrorRunnable, and closes the dialog that MoreOptionsMenuListener opened.
 */
package app.scan.ui;

public class FlipMenuDoneRunnable implements Runnable {
    final FlipMenuRunnable runnable;

    public FlipMenuDoneRunnable(FlipMenuRunnable flipMenuRunnable) {
        this.runnable = flipMenuRunnable;
    }

    @Override
    public void run() {
        runnable.menuListener.moreOptions.fragment.imageView.setImageBitmap(runnable.menuListener.moreOptions.fragment.currentBitmap);
        runnable.menuListener.moreOptions.fragment.dismissProgress();
    }
}
