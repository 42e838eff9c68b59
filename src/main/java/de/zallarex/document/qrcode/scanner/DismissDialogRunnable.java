/*
 * When run, dismisses the progress dialog of the parent listener's activity, and does nothing when
 * that dialog is null.
 */
package de.zallarex.document.qrcode.scanner;

public class DismissDialogRunnable implements Runnable {
    public final MainActivityAdListener parent;

    public DismissDialogRunnable(MainActivityAdListener parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        if (parent.activity.progressDialog != null) {
            parent.activity.progressDialog.dismiss();
        }
    }
}
