package app.scan.ui;

/**
 * After an OutOfMemoryError, shows the unedited original, logs the error and closes the dialog. It
 * then calls onClick again, which starts another turn.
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
        runnable.turnListener.fragment.currentBitmap = runnable.turnListener.fragment.originalBitmap;
        runnable.turnListener.fragment.imageView.setImageBitmap(runnable.turnListener.fragment.currentBitmap);
        e.printStackTrace();
        runnable.turnListener.fragment.logger.debug("readPicture: ResultFragment_TurnCWButton: exception caught");
        runnable.turnListener.fragment.logger.logException(e);
        runnable.turnListener.fragment.dismissProgress();
        runnable.turnListener.onClick(runnable.view);
    }
}
