package app.scan.ui;

/**
 * After an OutOfMemoryError, shows the unedited original, with rotation and flips counted from it
 * again, logs the error and closes the dialog. When the failed flip started from an edited picture
 * it then calls onClick again, which flips the original and counts that flip.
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
        boolean retry = runnable.flipListener.fragment.currentBitmap != runnable.flipListener.fragment.originalBitmap;
        runnable.flipListener.fragment.currentBitmap = runnable.flipListener.fragment.originalBitmap;
        runnable.flipListener.fragment.rotation = 0;
        runnable.flipListener.fragment.flipCount = 0;
        runnable.flipListener.fragment.imageView.setImageBitmap(runnable.flipListener.fragment.currentBitmap);
        e.printStackTrace();
        runnable.flipListener.fragment.logger.debug("readPicture: ResultFragment_flipButton: exception caught");
        runnable.flipListener.fragment.logger.logException(e);

        runnable.flipListener.fragment.dismissProgress();
        if (retry)
            runnable.flipListener.onClick(runnable.view);
    }
}
