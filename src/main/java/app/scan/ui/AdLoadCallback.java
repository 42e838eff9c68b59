package app.scan.ui;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import de.zallarex.document.qrcode.scanner.ScanActivity;
import de.zallarex.document.qrcode.scanner.SplashActivity;

public class AdLoadCallback extends InterstitialAdLoadCallback
{
    /*
     * adLoadRunnable refers to the AdLoadRunnable instance that started the loading.
     * adLoadRunnable is used within onAdLoaded() and onAdFailedToLoad() to reach the ScanActivity.
     */
    public final AdLoadRunnable adLoadRunnable;

    public AdLoadCallback(AdLoadRunnable instance)
    {
        this.adLoadRunnable=instance;
    }

    /**
     * The onAdFailedToLoad(LoadAdError loadAdError) method provides parameter information and routines, if the AdRequest failed.
     * Then the progressDialog is dismissed, the InterstitialAd instance (interstitialAd) is set to null, information about this failure is given and the selected scan method is started.
     * Furthermore, splash is skipped and openShopIfNeeded() is called.
     * */
    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError)
    {
        // Handle the error.
        adLoadRunnable.activity.runOnUiThread(new DismissDialogRunnable(this));
        // Clearing the static field means no interstitial remains referenced after a failed load.
        ScanActivity.interstitialAd = null;
        String error =
                String.format(
                        "domain: %s, code: %d, message: %s",
                        loadAdError.getDomain(), loadAdError.getCode(), loadAdError.getMessage());
        adLoadRunnable.activity.logger.log("SCANACTIVITY: Interstitial. onAdFailedToLoad() with error: " + error);
        // On failure the scan still proceeds: the selected method starts immediately instead of
        // after an ad is dismissed.
        adLoadRunnable.activity.startSelectedMethod(adLoadRunnable.activity.getSelectedMethod());
        // skipSplash is set only on load or show failure, not after a dismissed ad.
        SplashActivity.skipSplash=true;
        ScanActivity.openShopIfNeeded();
    }
    /**
     * Called when an ad is successfully loaded.
     * After ad loading succeeded, this progressDialog (same as in AdLoadRunnable) is dismissed,
     * the ad content is prepared and displayed.
     */
    @Override
    public void onAdLoaded(InterstitialAd ad)
    {
        // Dismissal is posted to the UI thread; the rest of this method runs on the caller's
        // thread.
        adLoadRunnable.activity.runOnUiThread(new DismissProgressRunnable(this));
        ScanActivity.interstitialAd = ad;
        // The full-screen callback is registered before show(), so dismiss and failure events are
        // not missed.
        ad.setFullScreenContentCallback(new AdFullScreenCallback(this));

        if (ScanActivity.interstitialAd != null) {ScanActivity.interstitialAd.show(ScanActivity.instance);}
    }
}
