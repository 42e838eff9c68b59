package app.scan.ui;

/**
 * After an OutOfMemoryError, shows the unedited original, logs the error and closes the dialog. It
 * then calls onClick again, which retries the flip and counts it again.
 */
public class FlipButtonErrorRunnable implements Runnable {
    final FlipButtonRunnable runnable;
    private final OutOfMemoryError e;

    public FlipButtonErrorRunnable(FlipButtonRunnable flipButtonRunnable, OutOfMemoryError e) {
        this.runnable = flipButtonRunnable;
        this.e = e;
    }

    @Override
    public void run() {
        runnable.flipListener.fragment.currentBitmap = runnable.flipListener.fragment.originalBitmap;
        runnable.flipListener.fragment.imageView.setImageBitmap(runnable.flipListener.fragment.currentBitmap);
        e.printStackTrace();
        runnable.flipListener.fragment.logger.debug("readPicture: ResultFragment_flipButton: exception caught");
        runnable.flipListener.fragment.logger.logException(e);

        runnable.flipListener.fragment.dismissProgress();
        runnable.flipListener.onClick(runnable.view);
    }
}
