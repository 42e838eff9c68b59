package de.zallarex.document.qrcode.scanner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

import java.util.Objects;

/**
 * Callback for an app open ad. Each outcome first clears the loader's ad and its showing flag, so
 * the loadAd calls below start from an empty slot.
 */
public class AppOpenAdCallback extends FullScreenContentCallback {

    public final AppOpenManager.AppOpenAdLoader loader;
    public final AppOpenManager.AdDisplayMarker callback;

    public AppOpenAdCallback(AppOpenManager.AppOpenAdLoader loader, AppOpenManager.AdDisplayMarker callback) {
        this.loader = loader;
        this.callback = callback;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        // We dismissed the full screen content. Set the appOpenAd to null so
        // that it gets reloaded.
        loader.appOpenAd = null;
        loader.isShowing = false;

        // Throws NullPointerException when no display marker was supplied, before any reload
        // starts.
        Objects.requireNonNull(callback);
        loader.loadAd();
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        // Called when fullscreen content failed to show.
        // We set the appOpenAd to null so that it gets reloaded.
        loader.appOpenAd = null;
        loader.isShowing = false;

        // MainActivity is tried first, then the splash screen. Each returns early, so the reload
        // and log below run only when neither screen could be opened.
        if (MainActivity.appContext != null) {
            try {
                // check if already was open
                if (!SplashActivity.skipSplash) {
                    SplashActivity.skipSplash = true;
                    // A ClassCastException or any error from openShop is caught and falls
                    // through to the splash attempt.
                    ((MainActivity) MainActivity.appContext).openShop();
                }
                SplashActivity.pendingIndex = 0;
                return;
            } catch (Exception ex) {
                // fall back to the splash screen below
            }
        }
        if (SplashActivity.splashContext != null) {
            try {
                if (!SplashActivity.skipSplash) {
                    SplashActivity.skipSplash = true;
                    ((SplashActivity) SplashActivity.splashContext).openNextScreen();
                }
                SplashActivity.pendingIndex = 0;
                return;
            } catch (Exception ex) {
                loader.appOpenManager.logger.log("APPOPENMANAGER onAdFailedToShowFullScreenContent()->openShopBanner() failed");
                loader.appOpenManager.logger.logException(ex);
            }
        }

        Objects.requireNonNull(callback);
        loader.loadAd();
        // adError may be null here; "empty" is logged in that case.
        String message = adError != null ? adError.getMessage() : "empty";
        loader.appOpenManager.logger.log("APPOPENMANAGER onAdFailedToShowFullScreenContent(): " + message);
    }

    @Override
    public void onAdShowedFullScreenContent() {
        // Called when fullscreen content is shown.
    }
}
