// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.MobileAds): the ad service
// is not rebuilt. Initialisation completes at once and reports itself to the listener.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        if (listener != null) {
            // Runs before initialize returns; the SDK calls back later, asynchronously.
            listener.onInitializationComplete(new InitializationStatus());
        }
    }
}
