/*
 * Runs after a Handler delay and posts a DialogDismisser to MainActivity's UI thread, which closes
 * the ad-loading spinner.
 */
package de.zallarex.document.qrcode.scanner;

public class DialogDismissTimer implements Runnable {
    public final InterstitialLoadTask loadTask;

    public DialogDismissTimer(InterstitialLoadTask task) {
        loadTask = task;
    }

    @Override
    public void run() {
        loadTask.mainActivity.runOnUiThread(new DialogDismisser(this));
    }
}
