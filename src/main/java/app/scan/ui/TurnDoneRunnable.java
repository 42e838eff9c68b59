/*
 * Final UI-thread step of a quarter turn: shows currentBitmap, either turned or as restored by
 * TurnErrorRunnable, and closes the progress dialog that TurnListener opened.
 */
package app.scan.ui;

public class TurnDoneRunnable implements Runnable {
    private final TurnRunnable runnable;

    public TurnDoneRunnable(TurnRunnable turnRunnable) {
        this.runnable = turnRunnable;
    }

    @Override
    public void run() {
        runnable.turnListener.fragment.imageView.setImageBitmap(runnable.turnListener.fragment.currentBitmap);
        runnable.turnListener.fragment.dismissProgress();
    }
}
