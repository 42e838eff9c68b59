/*
 * Runs on the UI thread after a failed ad load and dismisses MainActivity's progress dialog if one
 * was created.
 */
package de.zallarex.document.qrcode.scanner;

public class ProgressDismisser implements Runnable {
    public final MainActivityAdListener listener;

    public ProgressDismisser(MainActivityAdListener listenerArg) {
        listener = listenerArg;
    }

    @Override
    public void run() {
        if (listener.loadTask.mainActivity.progressDialog != null) {
            listener.loadTask.mainActivity.progressDialog.dismiss();
        }
    }
}
