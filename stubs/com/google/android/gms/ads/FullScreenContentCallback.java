// Stand-in for the Google Mobile Ads SDK's FullScreenContentCallback. The stand-in never shows
// an ad, so these are only called by the app's own code.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
