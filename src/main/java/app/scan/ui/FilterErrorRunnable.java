/*
 * UI-thread recovery after a filter ran out of memory. It puts the unedited original back into
 * currentBitmap, shows it, logs the error and closes the dialog. It then calls onClick again with
 * the same view, which reopens the dialog and queues the same filter; rotation and flipCount keep
 * their values.
 */
package app.scan.ui;

public class FilterErrorRunnable implements Runnable {
    final FilterRunnable runnable;
    private final OutOfMemoryError e;

    public FilterErrorRunnable(FilterRunnable filterRunnable, OutOfMemoryError e) {
        this.runnable = filterRunnable;
        this.e = e;
    }

    @Override
    public void run() {
        runnable.filterListener.fragment.currentBitmap = runnable.filterListener.fragment.originalBitmap;
        runnable.filterListener.fragment.imageView.setImageBitmap(runnable.filterListener.fragment.currentBitmap);
        e.printStackTrace();
        runnable.filterListener.fragment.logger.debug("readPicture: ResultFragment_FilterButton: exception caught");
        runnable.filterListener.fragment.logger.logException(e);
        runnable.filterListener.fragment.dismissProgress();
        runnable.filterListener.onClick(runnable.view);
    }
}
