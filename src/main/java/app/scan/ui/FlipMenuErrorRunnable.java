package app.scan.ui;

/**
 * After an OutOfMemoryError, shows the unedited original, logs the error, closes the dialog and
 * reopens the popup menu. flipCount keeps the failed flip's increment.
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
        runnable.menuListener.moreOptions.fragment.imageView.setImageBitmap(runnable.menuListener.moreOptions.fragment.currentBitmap);
        e.printStackTrace();
        runnable.menuListener.moreOptions.fragment.logger.debug("readPicture: ResultFragment_flipButton: exception caught");
        runnable.menuListener.moreOptions.fragment.logger.logException(e);

        runnable.menuListener.moreOptions.fragment.dismissProgress();
        runnable.menuListener.moreOptions.onClick(runnable.menuListener.view);
    }
}
