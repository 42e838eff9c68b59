/*
 * Shows a spinner on MainActivity that the user cannot cancel, arms a 15-second fallback that
 * closes it, then starts an AdMob interstitial load whose result MainActivityAdListener handles.
 * Run it on the UI thread, as loadAdThenScan does, and only once admobAdRequest is non-null.
 */
package de.zallarex.document.qrcode.scanner;

import android.app.ProgressDialog;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.gms.ads.interstitial.InterstitialAd;

public class InterstitialLoadTask implements Runnable {
    public final MainActivity mainActivity;

    public InterstitialLoadTask(MainActivity activity) {
        mainActivity = activity;
    }

    @Override
    public void run() {
        try {
            mainActivity.progressDialog = new ProgressDialog(MainActivity.appContext);
            mainActivity.progressDialog.setIndeterminate(true);
            mainActivity.progressDialog.setMessage(mainActivity.getResources().getString(R.string.ad_loading_popup_msg));
            mainActivity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mainActivity.progressDialog.setCancelable(false);
            mainActivity.progressDialog.show();
        } catch (WindowManager.BadTokenException exception) {
            // Catch exception: The calling thread has no sessionToken for the specified window
            Log.e("readPicture", "Fail to display Dialog (BadTokenException)");
        }

        // Handler() binds to the calling thread's looper, here the UI thread. After 15000 ms the
        // dialog is dismissed even if the load never calls back.
        new Handler().postDelayed(new DialogDismissTimer(this), 15000);
        InterstitialAd.load(MainActivity.appContext, MainActivity.interstitialAdUnitId, mainActivity.admobAdRequest, new MainActivityAdListener(this));
    }
}
