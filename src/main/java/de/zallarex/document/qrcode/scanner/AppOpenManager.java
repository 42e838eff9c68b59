/*
 * Application subclass that shows a full-screen app open ad when the process comes back to the
 * foreground. Activity callbacks record the started activity, and process lifecycle events record
 * when the app left and came back. On each start the ad is skipped for premium users, excluded
 * screens, an ad already showing or loading, or a cancelled scan. After two counted starts, the
 * shop or the next splash screen opens instead of an ad. Otherwise, after 300 ms, the inner loader
 * shows a cached ad or falls back and loads a new one. adRequest exists only after MobileAds
 * initialization completes.
 */
package de.zallarex.document.qrcode.scanner;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import util.ConsentChecks;

import de.zallarex.document.qrcode.scanner.barcodereader.BarcodeCaptureActivity;

import java.util.Date;

import logging.AppLogger;

public class AppOpenManager extends Application implements Application.ActivityLifecycleCallbacks, LifecycleObserver {

    public interface AdDisplayMarker {
    }

    public AppOpenAdLoader adLoader;
    /**
     * The last started activity, which is also the one the ad is shown over. It is not updated
     * while an ad is showing, so the ad's own activity never takes its place.
     */
    public Activity currentActivity;
    /**
     * Stays null until the asynchronous MobileAds initialization finishes; loadAd builds it itself
     * if it is still missing.
     */
    public AdRequest adRequest;

    public SharedPreferences preferences;
    public AppLogger logger;

    /**
     * Milliseconds of the last process ON_STOP; it is 0 before the first stop.
     */
    public long backgroundTime = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        this.registerActivityLifecycleCallbacks(this);
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(final InitializationStatus status) {
                AdRequest.Builder builder = new AdRequest.Builder();
                if (ConsentChecks.isNonPersonalizedAds()) {
                    Bundle extras = new Bundle();
                    // The "npa" extra set to "1" asks AdMob for non-personalized ads.
                    extras.putString("npa", "1");
                    builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                }
                AppOpenManager.this.adRequest = builder.build();
            }
        });
        logger = AppLogger.getInstance();
        // Registers for process-wide ON_START and ON_STOP, which reach this object through
        // AppOpenManager_LifecycleAdapter.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        adLoader = new AppOpenAdLoader();
        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        preferences.edit();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        backgroundTime = new Date().getTime();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        boolean purchasedPremium = preferences.getBoolean("iapPurchasedPremium", false);
        if (purchasedPremium) {
            return;
        }
        long timeForeground = new Date().getTime();
        // The flag is true when the return comes within 1.5 s of the last stop. A stop at 10000
        // and a start at 11000 give 1000 < 1500, so true. On the first start backgroundTime is 0,
        // so the gap is huge and the flag is false.
        boolean wasInBackground = (timeForeground - backgroundTime) < 1500;
        Activity current = currentActivity;
        // The scanner, scan and shop screens never get an ad; the landing page is spared only on a
        // quick return.
        if (current == BarcodeCaptureActivity.instance || (wasInBackground && current == QrScannerLandingPageActivity.instance)
                || current == ScanActivity.instance || current == ShopActivity.instance) return;
        if (adLoader != null && adLoader.isShowing) return;
        if (MainActivity.instance != null && MainActivity.instance.adLoading) {
            return;
        }
        if (ScanActivity.cancelled) return;
        // pendingIndex is incremented at the end of this method on starts that pass the consent
        // check. Once it reaches 2, the shop (or, from the splash, the next screen) opens instead
        // of an ad, skipSplash keeps that to once, and the count resets to 0.
        if (SplashActivity.pendingIndex >= 2) {
            // MainActivity is tried first. If casting its context or opening the shop throws,
            // control falls through to the splash branch.
            if (MainActivity.appContext != null) {
                try {
                    if (!SplashActivity.skipSplash) {
                        SplashActivity.skipSplash = true;
                        ((MainActivity) MainActivity.appContext).openShop();
                    }
                    // The counter resets even when skipSplash was already set and nothing opened.
                    SplashActivity.pendingIndex = 0;
                    return;
                } catch (Exception e) {
                    // nothing to do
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
                } catch (Exception e) {
                    logger.log("APPOPENMANAGER onMoveToForeground()->openShopBanner() failed");
                    logger.logException(e);
                }
            }
            // With the threshold reached, no ad is shown even if neither context is available.
            return;
        }
        // Current values of adLoader and currentActivity are read when the runnable runs, so an
        // activity started within the 300 ms delay is the one used.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                final AppOpenAdLoader loader = adLoader;
                final Activity current = currentActivity;
                AppOpenCallback callback = new AppOpenCallback(loader);
                if (!loader.isShowing) {
                    // Once skipSplash is set, this runnable neither shows nor loads an ad.
                    if (!SplashActivity.skipSplash) {
                        // With no fresh ad cached, the app falls back to the shop or the next
                        // screen, then starts a load for a later start.
                        if (!loader.isAdAvailable()) {
                            if (MainActivity.appContext != null) {
                                try {
                                    if (!SplashActivity.skipSplash) {
                                        SplashActivity.skipSplash = true;
                                        ((MainActivity) MainActivity.appContext).openShop();
                                    }
                                    SplashActivity.pendingIndex = 0;
                                } catch (Exception e) {
                                    // nothing to do
                                }
                            }
                            if (SplashActivity.splashContext != null) {
                                try {
                                    if (!SplashActivity.skipSplash) {
                                        SplashActivity.skipSplash = true;
                                        ((SplashActivity) SplashActivity.splashContext).openNextScreen();
                                    }
                                    SplashActivity.pendingIndex = 0;
                                } catch (Exception e) {
                                    logger.log("APPOPENMANAGER showAdIfAvailable()->openShopBanner() failed");
                                    logger.logException(e);
                                }
                            }
                            loader.loadAd();
                        } else {
                            loader.appOpenAd.setFullScreenContentCallback(new AppOpenAdCallback(loader, callback));
                            // isShowing is set before show so that onActivityStarted keeps the app
                            // activity and later foreground events return early.
                            loader.isShowing = true;
                            loader.appOpenAd.show(current);
                        }
                    }
                }
            }
        }, 300);
        // The counter goes up right away, before the delayed runnable runs, and only when Google
        // Play services are available and the shop is not blocked.
        if (ConsentChecks.isGmsAvailable(this) && !ConsentChecks.isShopBlocked())
            ++SplashActivity.pendingIndex;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // While an ad is up, its own activity starts too; this guard keeps currentActivity on the
        // app screen.
        if (!adLoader.isShowing) {
            currentActivity = activity;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Inner class that loads and shows app open ads.
     */
    public class AppOpenAdLoader {

        public final AppOpenManager appOpenManager = AppOpenManager.this;
        public String adUnitId = "";
        public AppOpenAd appOpenAd = null;
        public boolean isLoading = false;

        /**
         * Time of the last successful load in milliseconds, used by isAdAvailable to judge whether
         * the cached ad is still fresh.
         */
        public long loadTime = 0;

        public boolean isShowing = false;


        public AppOpenAdLoader() {
            // The ad unit id is read once from resources when the loader is created.
            adUnitId = AppOpenManager.this.getResources().getString(R.string.admob_app_start_id);
        }

        /**
         * Request an ad.
         */
        public void loadAd() {

            // Do not load ad if there is an unused ad or one is already loading.
            if (isLoading || isAdAvailable()) {
                return;
            }

            // A NullPointerException raised while starting a load resets isLoading and is logged,
            // so a later call can try again.
            try {
                // If initialization has not finished yet, it is started again and the fetch waits
                // for its completion callback.
                if (AppOpenManager.this.adRequest == null) {
                    MobileAds.initialize(AppOpenManager.this, new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(final InitializationStatus status) {
                            AdRequest.Builder builder = new AdRequest.Builder();
                            if (ConsentChecks.isNonPersonalizedAds()) {
                                Bundle extras = new Bundle();
                                extras.putString("npa", "1");
                                builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                            }
                            AppOpenManager.this.adRequest = builder.build();
                            fetchAd();
                        }
                    });
                } else {
                    fetchAd();
                }

            } catch (NullPointerException ex) {
                isLoading = false;
                logger.log("APPOPENMANAGER: AdRequest is null");
                logger.logException(ex);
            }
        }

        /**
         * Starts an asynchronous load with the current adRequest. It needs currentActivity to have
         * been set by onActivityStarted, since its base context is passed to the load.
         */
        public final void fetchAd() {
            // isLoading is set before the asynchronous call so that loadAd refuses a second
            // request while this one runs.
            isLoading = true;
            AppOpenAd.load(currentActivity.getBaseContext(), adUnitId, adRequest,
                    AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                    new AppOpenAd.AppOpenAdLoadCallback() {
                        @Override
                        public void onAdLoaded(AppOpenAd ad) {
                            appOpenAd = ad;
                            isLoading = false;
                            // Stamping the load time starts the four-hour window that
                            // isAdAvailable checks.
                            loadTime = (new Date()).getTime();
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // Handle the error.
                            isLoading = false;
                            // A failed load uses the same fallback as onMoveToForeground: the shop
                            // through MainActivity, else the splash's next screen.
                            if (MainActivity.appContext != null) {
                                try {
                                    if (!SplashActivity.skipSplash) {
                                        SplashActivity.skipSplash = true;
                                        ((MainActivity) MainActivity.appContext).openShop();
                                    }
                                    SplashActivity.pendingIndex = 0;
                                    // Returning here skips the failure log at the end; it is
                                    // written only when neither fallback succeeded.
                                    return;
                                } catch (Exception e) {
                                    // nothing to do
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
                                } catch (Exception e) {
                                    logger.log("APPOPENMANAGER onAdFailedToLoad()->openShopBanner() failed");
                                    logger.logException(e);
                                }
                            }
                            logger.log("APPOPENMANAGER onAdFailedToLoad(): " + (loadAdError != null ? loadAdError.getMessage() : "empty"));
                        }
                    });
        }

        /**
         * Checks that an ad is loaded and was loaded less than four hours ago.
         */
        public final boolean isAdAvailable() {
            // A loadTime of 0 does no harm because appOpenAd is null then.
            return appOpenAd != null && (new Date()).getTime() - loadTime < (4 * DateUtils.HOUR_IN_MILLIS);
        }
    }
}
