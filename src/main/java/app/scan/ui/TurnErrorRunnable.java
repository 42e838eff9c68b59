package app.scan.ui;

/**
 * After an OutOfMemoryError, shows the unedited original, with rotation and flips counted from it
 * again, logs the error and closes the dialog. When the failed turn started from an edited picture
 * it then calls onClick again, which turns the original; a turn of the original is not retried.
 */
public class TurnErrorRunnable implements Runnable {
    final TurnRunnable runnable;
    private final OutOfMemoryError e;

    public TurnErrorRunnable(TurnRunnable turnRunnable, OutOfMemoryError e) {
        this.runnable = turnRunnable;
        this.e = e;
    }

    @Override
    public void run() {
        boolean retry = runnable.turnListener.fragment.currentBitmap != runnable.turnListener.fragment.originalBitmap;
        runnable.turnListener.fragment.currentBitmap = runnable.turnListener.fragment.originalBitmap;
        runnable.turnListener.fragment.rotation = 0;
        runnable.turnListener.fragment.flipCount = 0;
        runnable.turnListener.fragment.imageView.setImageBitmap(runnable.turnListener.fragment.currentBitmap);
        e.printStackTrace();
        runnable.turnListener.fragment.logger.debug("readPicture: ResultFragment_TurnCWButton: exception caught");
        runnable.turnListener.fragment.logger.logException(e);
        runnable.turnListener.fragment.dismissProgress();
        if (retry)
            runnable.turnListener.onClick(runnable.view);
    }
}
