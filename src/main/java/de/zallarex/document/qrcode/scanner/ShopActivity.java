/*
 * Shows the in-app purchase screen and keeps the stored premium flag in step with purchases.
 * onCreate sets the static instance and appContext, builds the views, and shows them for the
 * current flag before it starts BillingManager's connection. Buying results arrive in
 * onPurchasesUpdated, while restoring goes through queryPurchasesAsync with a
 * PurchaseUpdateListener. A completed purchase of the upgrade SKU writes "iapPurchasedPremium" and
 * refreshes the views. onDestroy clears SplashActivity.skipSplash.
 */
package de.zallarex.document.qrcode.scanner;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

import app.scan.ui.PurchasePendingDialogRunnable;
import app.scan.ui.RestoreErrorDialogTask;
import app.shop.BillingManager;
import app.shop.PurchaseUpdateListener;
import base.BaseActivity;

/**
 * The shop: lists the upgrade, buys it and restores it. Purchase flow answers arrive in
 * onPurchasesUpdated, since this activity is the listener BillingManager hands to the client.
 */
public class ShopActivity extends BaseActivity implements PurchasesUpdatedListener {
    public static Context appContext;
    public static ShopActivity instance;
    public RecyclerView productList;
    public Button purchaseDoneButton;
    public View snackbarBottomAnchor;
    public BillingManager billingManager;

    /**
     * Opens the shop from the screen the user is on. Every caller passes false.
     */
    public static void startPurchaseFlow(boolean restore) {
        // Starts from MainActivity.appContext, so that static must be set before this is called.
        MainActivity.appContext.startActivity(new Intent(MainActivity.appContext, ShopActivity.class));
    }

    /**
     * The support mail is MainActivity's, with the given text as its subject line.
     */
    public static void sendFeedbackEmail(ShopActivity activity, String subjectLine) {
        ((MainActivity) MainActivity.appContext).sendFeedbackEmail(subjectLine);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);
        // appContext must be set before BillingManager reads the upgrade SKU through it.
        instance = this;
        appContext = this;
        productList = findViewById(R.id.productList);
        // LinearLayoutManager defaults to a vertical list.
        productList.setLayoutManager(new LinearLayoutManager(this));
        snackbarBottomAnchor = findViewById(R.id.snackbarBottomAnchor);
        purchaseDoneButton = findViewById(R.id.purchaseDoneButton);
        purchaseDoneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.restoreButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                restorePurchases();
            }
        });
        // Called before billing starts, so a premium user sees the done button at once without
        // waiting for the connection.
        updateUi();
        billingManager = new BillingManager(this);
        billingManager.startConnection();
    }

    /**
     * Restore needs a connected client whose SKU query succeeded; otherwise the error it left is
     * shown.
     */
    public void restorePurchases() {
        // queryPurchasesAsync with "inapp" looks up owned one-time products; its result goes to
        // PurchaseUpdateListener, not to onPurchasesUpdated.
        if (billingManager.isReadyWithoutError()) {
            billingManager.billingClient.queryPurchasesAsync("inapp", new PurchaseUpdateListener(billingManager, 1));
        } else {
            // The dialog shows the manager's stored error text; runOnUiThread runs it at once when
            // the caller is already on the UI thread.
            runOnUiThread(new RestoreErrorDialogTask(this, billingManager.getErrorMessage()));
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        // Any response code other than 0 (BillingResponseCode.OK), or a null list, ends here with
        // a toast that includes the code.
        if (responseCode != 0 || purchases == null) {
            Toast.makeText(this, getString(R.string.upgrade_purchase_not_completed, responseCode), Toast.LENGTH_LONG).show();
            return;
        }
        // Each purchase is handled on its own. A pending one shows the pending dialog, and any
        // non-pending purchase that lists the upgrade SKU unlocks premium; all others are ignored.
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                runOnUiThread(new PurchasePendingDialogRunnable(this));
            } else if (purchase.getSkus().contains(getString(R.string.upgrade_sku))) {
                unlockUpgrade();
                updateUi();
            }
        }
    }

    /**
     * Premium is the stored "iapPurchasedPremium" flag, which MainActivity and AppOpenManager read.
     */
    public void unlockUpgrade() {
        // commit() writes to disk before it returns, so the flag is stored even if the process
        // ends right after.
        PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putBoolean("iapPurchasedPremium", true).commit();
    }

    /**
     * A premium user sees the done button instead of the product list.
     */
    public void updateUi() {
        // Read from the stored flag on every call, so the views follow unlockUpgrade and any other
        // writer of the same key.
        boolean premium = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("iapPurchasedPremium", false);
        productList.setVisibility(premium ? View.GONE : View.VISIBLE);
        purchaseDoneButton.setVisibility(premium ? View.VISIBLE : View.GONE);
    }

    /**
     * Releases the latch the other screens set before opening the shop, so it can be offered again.
     */
    @Override
    public void onDestroy() {
        // Cleared before super.onDestroy, so the latch is released however the shop closes: by the
        // done button, back, or the system.
        SplashActivity.skipSplash = false;
        super.onDestroy();
    }
}
