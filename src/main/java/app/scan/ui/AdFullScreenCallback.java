package app.scan.ui;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

import de.zallarex.document.qrcode.scanner.ScanActivity;
import de.zallarex.document.qrcode.scanner.SplashActivity;

/**
 * Every end state clears ScanActivity.interstitialAd and starts the selected scan method, so the
 * scan continues whether the ad closes or fails to show.
 */
public class AdFullScreenCallback extends FullScreenContentCallback
{

    /*
     * adLoadCallback refers to the AdLoadCallback instance that loaded the ad.
     * adLoadCallback is used within the callback methods to reach the ScanActivity.
     */
    public final AdLoadCallback adLoadCallback;

    public AdFullScreenCallback(AdLoadCallback adLoadCallback)
    {
        this.adLoadCallback=adLoadCallback;
    }

    /** Called when fullscreen content is dismissed.
     * interstitialAd is set to null, information about dismissing is given
     * and the selected scan method is started.
     */
    @Override
    public void onAdDismissedFullScreenContent()
    {
        // Called when fullscreen content is dismissed.
        ScanActivity.interstitialAd = null;
            adLoadCallback.adLoadRunnable.activity.logger.log("SCANACTIVITY: Interstitial ad was dismissed");
            // The scan method starts only after the user closes the ad, not when it is shown.
            adLoadCallback.adLoadRunnable.activity.startSelectedMethod(adLoadCallback.adLoadRunnable.activity.getSelectedMethod());
    }

    /** Called when fullscreen content failed to show.
     * AdError adError provides the error information to display as source of the error.
     * The progressDialog is dismissed, interstitialAd is set to null, splash is skipped, openShopIfNeeded() is called and information about the error is given.
     * Finally, the selected scan method is started.
     */
    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError)
    {
        // The dialog may still be up if the ad never showed, so it is dismissed here too.
        adLoadCallback.adLoadRunnable.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adLoadCallback.adLoadRunnable.activity.progressDialog != null) {adLoadCallback.adLoadRunnable.activity.progressDialog.dismiss();}
            }
        });
        // Called when fullscreen content failed to show.
        ScanActivity.interstitialAd = null;
        // Unlike a normal dismissal, a failed show also skips the splash and calls
        // openShopIfNeeded(), matching a failed load.
        SplashActivity.skipSplash=true;
        ScanActivity.openShopIfNeeded();
        adLoadCallback.adLoadRunnable.activity.logger.log("SCANACTIVITY: onAdFailedToShowFullScreenContent: " + adError.getMessage());
        adLoadCallback.adLoadRunnable.activity.startSelectedMethod(adLoadCallback.adLoadRunnable.activity.getSelectedMethod());
    }

    /** Called when fullscreen content is shown.
     * Then the progressDialog is dismissed again and information about the shown ad is given.
     */
    @Override
    public void onAdShowedFullScreenContent()
    {
        // This repeats the dismissal from onAdLoaded(); a second dismiss of a closed dialog has no
        // effect.
        adLoadCallback.adLoadRunnable.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adLoadCallback.adLoadRunnable.activity.progressDialog != null) {adLoadCallback.adLoadRunnable.activity.progressDialog.dismiss();}
            }
        });
        adLoadCallback.adLoadRunnable.activity.logger.log("SCANACTIVITY: Interstitial. The ad was shown");
    }
}
