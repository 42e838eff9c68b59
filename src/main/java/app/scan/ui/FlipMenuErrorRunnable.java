package app.scan.ui;

/**
 * After an OutOfMemoryError, shows the unedited original, with rotation and flips counted from it
 * again, logs the error, closes the dialog and reopens the popup menu.
 */
public class FlipMenuErrorRunnable implements Runnable {
    final FlipMenuRunnable runnable;
    private final OutOfMemoryError e;

    public FlipMenuErrorRunnable(FlipMenuRunnable flipMenuRunnable, OutOfMemoryError e) {
        this.runnable = flipMenuRunnable;
        this.e = e;
    }

    @Override
    public void run() {
        runnable.menuListener.moreOptions.fragment.currentBitmap = runnable.menuListener.moreOptions.fragment.originalBitmap;
        runnable.menuListener.moreOptions.fragment.rotation = 0;
        runnable.menuListener.moreOptions.fragment.flipCount = 0;
        runnable.menuListener.moreOptions.fragment.imageView.setImageBitmap(runnable.menuListener.moreOptions.fragment.currentBitmap);
        e.printStackTrace();
        runnable.menuListener.moreOptions.fragment.logger.debug("readPicture: ResultFragment_flipButton: exception caught");
        runnable.menuListener.moreOptions.fragment.logger.logException(e);

        runnable.menuListener.moreOptions.fragment.dismissProgress();
        runnable.menuListener.moreOptions.onClick(runnable.menuListener.view);
    }
}
