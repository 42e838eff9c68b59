/*
 * Static checks that decide whether Google Play services, Play billing and personalised ads may be
 * used on this install. isShopBlocked depends only on the device manufacturer string.
 * isNonPersonalizedAds reads the default shared preferences through appContext, which must be
 * assigned before it is called; while appContext is null it answers false.
 */
package util;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Which services this install may use: Google Play services, the Play shop, personalised ads.
 */
public class ConsentChecks {
    public static Context appContext;

    /** Google Play services answer SUCCESS on this device. */
    public static boolean isGmsAvailable(Context context) {
        return context != null && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** No Play billing on this install: an Amazon device. */
    public static boolean isShopBlocked() {
        return isAmazon();
    }

    /** The user turned diagnostics off in About. */
    public static boolean isNonPersonalizedAds() {
        // A missing diagnosticsEnabled key counts as enabled, so ads stay personalised until the
        // user turns diagnostics off.
        return appContext != null && !PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("diagnosticsEnabled", true);
    }
}
