/*
 * Final UI-thread step of a Gray or BW filter: shows the fragment's currentBitmap and closes the
 * progress dialog that FilterListener opened.
 */
package app.scan.ui;

public class FilterDoneRunnable implements Runnable {
    final FilterRunnable runnable;

    public FilterDoneRunnable(FilterRunnable filterRunnable) {
        this.runnable = filterRunnable;
    }

    @Override
    public void run() {
        runnable.filterListener.fragment.imageView.setImageBitmap(runnable.filterListener.fragment.currentBitmap);
        runnable.filterListener.fragment.dismissProgress();
    }
}
