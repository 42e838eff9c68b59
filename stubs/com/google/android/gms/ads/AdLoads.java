// Part of the Google Mobile Ads SDK stand-in (not an SDK class): the stand-in serves no ads, so
// every load reports "no fill" (code 3) to its callback, on the main thread as real loads do.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public final class AdLoads {
    public static final int ERROR_CODE_NO_FILL = 3;

    public interface Failure {
        void fail(LoadAdError error);
    }

    public static void failWithNoFill(final Failure failure) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                failure.fail(new LoadAdError(ERROR_CODE_NO_FILL, "No fill.", AdError.SDK_DOMAIN));
            }
        });
    }
}
