package de.zallarex.document.qrcode.scanner;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import base.BaseActivity;

/**
 * The launcher screen. AppOpenManager opens the next screen from here when no app open ad is
 * shown; for premium users that flow returns early, so the splash opens the next screen itself.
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
        getActionBarCompat().hide();
        splashContext = this;
        if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("iapPurchasedPremium", false)) {
            openNextScreen();
        }
    }

    public void openNextScreen() {
        startActivity(new Intent(this, MainActivity.class));
        splashContext = null;
        skipSplash = false;
        finish();
    }
}
