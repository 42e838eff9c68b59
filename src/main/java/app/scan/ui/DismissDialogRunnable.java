package app.scan.ui;

/*
 * Class DismissDialogRunnable is used within onAdFailedToLoad(LoadAdError loadAdError) of the AdLoadCallback class extending the Runnable interface.
 * It is used to dismiss the progress dialog, which is created within the AdLoadRunnable class and should be closed when the ad loading failed.
 * */
public class DismissDialogRunnable implements Runnable
{
    public final AdLoadCallback callback;

    public DismissDialogRunnable(AdLoadCallback adLoadCallback) {
        this.callback=adLoadCallback;
    }

    @Override
    public void run() {
        // progressDialog stays null if it was never created; a dialog that failed to show or is
        // already gone can be dismissed again.
        if (callback.adLoadRunnable.activity.progressDialog != null) {
            callback.adLoadRunnable.activity.progressDialog.dismiss();
        }
    }
}
