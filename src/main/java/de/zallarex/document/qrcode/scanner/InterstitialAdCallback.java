/*
 * Handles the full-screen lifecycle of an interstitial ad. The shared static ad and the activity's
 * loading flag are cleared, then the action the activity queued in pendingAction runs: "QR_Read"
 * starts a barcode scan, "QR_Generate" opens the generator, and any other value does nothing. On a
 * show failure the progress dialog is first dismissed on the UI thread, and the shop may be opened
 * before the action runs.
 */
package de.zallarex.document.qrcode.scanner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialAdCallback extends FullScreenContentCallback {

    public final MainActivityAdListener parent;

    public InterstitialAdCallback(MainActivityAdListener parent) {
        this.parent = parent;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        // Both are reset before the action runs, so the activity sees neither a ready ad nor one
        // still loading.
        MainActivity.interstitialAd = null;
        parent.activity.adLoading = false;

        // Called when fullscreen content is dismissed.
        parent.activity.logger.log("MAINACTIVITY: Interstitial ad was dismissed");
        // equals is called on pendingAction itself, so that field must be non-null whenever this
        // callback fires.
        if (parent.activity.pendingAction.equals("QR_Read")) {
            parent.activity.startBarcodeScan();
        } else if (parent.activity.pendingAction.equals("QR_Generate")) {
            MainActivity.openQrGenerator(parent.activity);
        }
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        // The dismissal is posted with runOnUiThread because a dialog must be touched on the UI
        // thread.
        parent.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (parent.activity.progressDialog != null) {
                    parent.activity.progressDialog.dismiss();
                }
            }
        });

        MainActivity.interstitialAd = null;
        parent.activity.adLoading = false;

        // check if already was open
        if (!SplashActivity.skipSplash) {
            // The flag is set before openShop, and AppOpenAdCallback checks the same flag, so
            // across both callbacks the shop opens only once.
            SplashActivity.skipSplash = true;
            parent.activity.openShop();
        }

        // Called when fullscreen content failed to show.
        parent.activity.logger.log("MAINACTIVITY: " + "onAdFailedToShowFullScreenContent: " + adError.getMessage());
        if (parent.activity.pendingAction.equals("QR_Read")) {
            parent.activity.startBarcodeScan();
        } else if (parent.activity.pendingAction.equals("QR_Generate")) {
            MainActivity.openQrGenerator(parent.activity);
        }
    }

    @Override
    public void onAdShowedFullScreenContent() {
        parent.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (parent.activity.progressDialog != null) {
                    parent.activity.progressDialog.dismiss();
                }
            }
        });

        // Called when fullscreen content is shown.
        parent.activity.logger.log("MAINACTIVITY: Interstitial. The ad was shown");
    }
}
