// Stand-in for the Google Mobile Ads SDK's InterstitialAd: the ad service is not rebuilt. Every
// load fails through its callback as "no fill" (posted to the main thread); show does nothing.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdLoads;
import com.google.android.gms.ads.FullScreenContentCallback;

public abstract class InterstitialAd {
    public static void load(Context context, String adUnitId, AdRequest request, final InterstitialAdLoadCallback callback) {
        // Context, ad unit id and request are ignored; the SDK uses them to request an ad.
        AdLoads.failWithNoFill(new AdLoads.Failure() {
            @Override
            public void fail(com.google.android.gms.ads.LoadAdError error) {
                callback.onAdFailedToLoad(error);
            }
        });
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);
}
