/*
 * Decides when the launcher screen hands over to MainActivity. Premium users go straight on; other
 * users wait one second unless something else has already moved on. The static fields are shared
 * with AppOpenManager and the other screens, so their state outlives this activity.
 */
package de.zallarex.document.qrcode.scanner;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import base.BaseActivity;

/**
 * The launcher screen. AppOpenManager opens the next screen from here when no app open ad is
 * shown; where that flow does not (premium users, for whom it returns early, or a process that
 * already ran it) the splash opens the next screen itself.
 */
public class SplashActivity extends BaseActivity {
    /**
     * One-shot latch read around every automatic or menu opening of the shop and of the next
     * screen. openNextScreen releases it for the home screen.
     */
    public static boolean skipSplash;
    /**
     * Counts the starts AppOpenManager has seen since it last opened the shop.
     */
    public static int pendingIndex;
    /**
     * The splash while it is showing, null once it has opened the next screen.
     */
    public static Context splashContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        splashContext = this;
        if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("iapPurchasedPremium", false)) {
            openNextScreen();
        } else {
            // The app-open flow opens the next screen 300 ms after ON_START. In a process that
            // already showed the home screen or latched skipSplash it does not, so the splash
            // does it here, unless an app open ad is up.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // Opens the next screen only if this splash is still current, is not
                    // finishing, and no app open ad is showing; another path that has already
                    // cleared splashContext prevents a second opening.
                    if (splashContext == SplashActivity.this && !isFinishing() && !((AppOpenManager) getApplication()).adLoader.isShowing) {
                        openNextScreen();
                    }
                }
            }, 1000);
        }
    }

    public void openNextScreen() {
        startActivity(new Intent(this, MainActivity.class));
        // Cleared so the delayed check and other readers see the splash as done; skipSplash is
        // released for the home screen.
        splashContext = null;
        skipSplash = false;
        finish();
    }
}
