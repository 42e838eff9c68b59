package app.scan.ui;

import android.app.ProgressDialog;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import de.zallarex.document.qrcode.scanner.R;
import de.zallarex.document.qrcode.scanner.ScanActivity;

/*
 * Class AdLoadRunnable extends the Runnable Interface within ScanActivity and shows a ProgressDialog while an InterstitialAd is loaded.
 * InterstitialAd.load(...) is called with an AdLoadCallback as its parameter.
 * If the loading fails, onAdFailedToLoad is called. If the ad is loaded successfully, onAdLoaded() is called.
 * */
public class AdLoadRunnable implements Runnable
{

    public final ScanActivity activity;

    public AdLoadRunnable(ScanActivity instance)
    {
        this.activity =instance;
    }
    /**
     * The run() method sets the parameters for an instance object of ProgressDialog (progressDialog) to be displayed while the ad is loading.
     * After 15 seconds, the run() method (within this Handler in a delayed runnable) dismisses the ProgressDialog.
     * When ad loading succeeds, progressDialog is dismissed in onAdLoaded and if ad loading fails, progressDialog is dismissed in onAdFailedToLoad.
     * */
    @Override
    public void run()
    {
        // Create and show a progress spinner for our ad Loading
        try {
            // The dialog is kept on the activity so the callbacks and the timeout can dismiss it;
            // a failed show leaves the field set but not showing.
            activity.progressDialog = new ProgressDialog(ScanActivity.appContext);
            activity.progressDialog.setIndeterminate(true);
            activity.progressDialog.setMessage(activity.getResources().getString(R.string.ad_loading_popup_msg));
            activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so only one of the dismiss paths can close it.
            activity.progressDialog.setCancelable(false);
            activity.progressDialog.show();
        } catch (WindowManager.BadTokenException e) {
            Log.e("readPicture", "Fail to display Dialog (BadTokenException)");
        }

        // Dismiss the dialog after 15 seconds
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.progressDialog != null) {activity.progressDialog.dismiss();}
                    }
                });}
        }, 15000);

        // Loading starts after the timeout is posted; the callback reaches the activity through
        // this runnable.
        InterstitialAd.load(ScanActivity.instance, ScanActivity.interstitialAdUnitId, activity.adRequest,
                new AdLoadCallback(this));

    }

}
