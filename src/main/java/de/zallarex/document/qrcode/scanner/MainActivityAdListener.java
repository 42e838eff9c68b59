/*
 * Receives the outcome of the interstitial load started by InterstitialLoadTask. On success it
 * stores the ad in MainActivity.interstitialAd, attaches an InterstitialAdCallback and shows the
 * ad over MainActivity.instance. On failure it clears the ad and adLoading, dismisses the spinner,
 * logs the error and resumes the tapped action directly.
 */
package de.zallarex.document.qrcode.scanner;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class MainActivityAdListener extends InterstitialAdLoadCallback {
    public final InterstitialLoadTask loadTask;
    public final MainActivity activity;

    public MainActivityAdListener(InterstitialLoadTask task) {
        loadTask = task;
        activity = task.mainActivity;
    }

    @Override
    public void onAdLoaded(InterstitialAd ad) {
        loadTask.mainActivity.runOnUiThread(new DismissDialogRunnable(this));
        MainActivity.interstitialAd = ad;
        ad.setFullScreenContentCallback(new InterstitialAdCallback(this));
        if (MainActivity.interstitialAd != null) {
            MainActivity.interstitialAd.show(MainActivity.instance);
        }
    }

    @Override
    public void onAdFailedToLoad(LoadAdError adError) {
        MainActivity.interstitialAd = null;
        loadTask.mainActivity.adLoading = false;
        loadTask.mainActivity.runOnUiThread(new ProgressDismisser(this));
        String error = String.format("domain: %s, code: %d, message: %s", adError.getDomain(), adError.getCode(), adError.getMessage());
        loadTask.mainActivity.logger.log("MAINACTIVITY: Interstitial. onAdFailedToLoad() with error: " + error);

        // ActionClickListener sets pendingAction before the ad path starts. A failed load still
        // opens the scanner or the generator, then may open the shop once under the skipSplash
        // guard.
        if (loadTask.mainActivity.pendingAction.equals("QR_Read")) {
            loadTask.mainActivity.startBarcodeScan();
        } else if (loadTask.mainActivity.pendingAction.equals("QR_Generate")) {
            MainActivity.openQrGenerator(loadTask.mainActivity);
        }

        if (!SplashActivity.skipSplash) {
            SplashActivity.skipSplash = true;
            loadTask.mainActivity.openShop();
        }
    }
}
