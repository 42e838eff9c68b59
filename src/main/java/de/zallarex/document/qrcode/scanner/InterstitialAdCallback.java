package de.zallarex.document.qrcode.scanner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

/**
 * Callback for MainActivity's interstitial. On dismiss or failure it clears the static ad and then
 * runs the action the user chose before the ad.
 */
public class InterstitialAdCallback extends FullScreenContentCallback {

    public final MainActivityAdListener parent;

    public InterstitialAdCallback(MainActivityAdListener parent) {
        this.parent = parent;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        MainActivity.interstitialAd = null;
        parent.loadTask.mainActivity.adLoading = false;

        // Called when fullscreen content is dismissed.
        parent.loadTask.mainActivity.logger.log("MAINACTIVITY: Interstitial ad was dismissed");
        // pendingAction must not be null, because equals is called on it. Values other than the
        // two listed open nothing.
        if (parent.loadTask.mainActivity.pendingAction.equals("QR_Read")) {
            parent.loadTask.mainActivity.startBarcodeScan();
        } else if (parent.loadTask.mainActivity.pendingAction.equals("QR_Generate")) {
            MainActivity.openQrGenerator(parent.loadTask.mainActivity);
        }
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        // The dialog is dismissed through runOnUiThread, because view changes belong on the UI
        // thread.
        parent.loadTask.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (parent.loadTask.mainActivity.progressDialog != null) {
                    parent.loadTask.mainActivity.progressDialog.dismiss();
                }
            }
        });

        MainActivity.interstitialAd = null;
        parent.loadTask.mainActivity.adLoading = false;

        // check if already was open
        if (!SplashActivity.skipSplash) {
            SplashActivity.skipSplash = true;
            parent.loadTask.mainActivity.openShop();
        }

        // Called when fullscreen content failed to show.
        parent.loadTask.mainActivity.logger.log("MAINACTIVITY: " + "onAdFailedToShowFullScreenContent: " + adError.getMessage());
        if (parent.loadTask.mainActivity.pendingAction.equals("QR_Read")) {
            parent.loadTask.mainActivity.startBarcodeScan();
        } else if (parent.loadTask.mainActivity.pendingAction.equals("QR_Generate")) {
            MainActivity.openQrGenerator(parent.loadTask.mainActivity);
        }
    }

    @Override
    public void onAdShowedFullScreenContent() {
        parent.loadTask.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (parent.loadTask.mainActivity.progressDialog != null) {
                    parent.loadTask.mainActivity.progressDialog.dismiss();
                }
            }
        });

        // Called when fullscreen content is shown.
        parent.loadTask.mainActivity.logger.log("MAINACTIVITY: Interstitial. The ad was shown");
    }
}
