/*
 * Final UI-thread step of a bottom-bar flip: shows currentBitmap, either flipped or as restored by
 * FlipButtonErrorRunnable, and closes the progress dialog.
 */
package app.scan.ui;

public class FlipButtonDoneRunnable implements Runnable {
    final FlipButtonRunnable runnable;

    public FlipButtonDoneRunnable(FlipButtonRunnable flipButtonRunnable) {
        this.runnable = flipButtonRunnable;
    }

    @Override
    public void run() {
        runnable.flipListener.fragment.imageView.setImageBitmap(runnable.flipListener.fragment.currentBitmap);
        runnable.flipListener.fragment.dismissProgress();
    }
}
