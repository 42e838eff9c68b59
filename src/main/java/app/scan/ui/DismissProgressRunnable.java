package app.scan.ui;

/*
 * Class DismissProgressRunnable is used within onAdloaded() of the AdLoadCallback class extending the Runnable interface.
 * It is used to dismiss the progress dialog, which is created within the AdLoadRunnable class and should be closed when the ad content is displayed.
 * */
public class DismissProgressRunnable implements Runnable {
    public final AdLoadCallback adLoadCallback;

    public DismissProgressRunnable(AdLoadCallback callback) {
        this.adLoadCallback =callback;
    }

    @Override
    public void run() {
        // The null check covers the case where AdLoadRunnable never assigned progressDialog;
        // dismissing an unshown dialog does nothing.
        if (adLoadCallback.adLoadRunnable.activity.progressDialog != null) {adLoadCallback.adLoadRunnable.activity.progressDialog.dismiss();}
    }
}
