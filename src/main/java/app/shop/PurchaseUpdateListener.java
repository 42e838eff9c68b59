/*
 * Receives the result of a purchases query made through BillingManager and takes one of two paths,
 * fixed by the mode given at construction. The consume path hands each purchase token to the
 * manager's billing client, and the reply arrives later in BillingCallbacks. The restore path
 * checks each purchase's first sku against the upgrade sku string resource. It then drives
 * ShopActivity: it unlocks the upgrade, refreshes the UI and posts snackbars. On both paths an
 * empty list posts the same failure snackbar, and the manager's activity must be non-null.
 */
package app.shop;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import de.zallarex.document.qrcode.scanner.R;
import de.zallarex.document.qrcode.scanner.ShopActivity;

import java.util.List;
import java.util.Objects;

import app.scan.ui.RestoreFailedSnackbarRunnable;
import app.scan.ui.RestoredSnackbarRunnable;
import app.scan.ui.RestoreNotAcknowledgedSnackbarRunnable;

/**
 * Handles a list of purchases: mode 0 consumes every purchase, any other mode
 * restores the upgrade once its purchase is acknowledged.
 */
public final class PurchaseUpdateListener implements PurchasesResponseListener {
    /**
     * Fixed at construction, so an instance always takes the same branch; for example, 1 and -1
     * both restore.
     */
    public final int mode;
    /**
     * Supplies the billing client used for consuming and the ShopActivity that receives UI
     * updates.
     */
    public final BillingManager manager;

    public PurchaseUpdateListener(BillingManager manager, int mode) {
        this.mode = mode;
        this.manager = manager;
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List purchaseList) {
        // billingResult is never read; only the list's size and contents decide what happens.
        switch (this.mode) {
            case 0:
                if (purchaseList.size() > 0) {
                    for (Object purchase : purchaseList) {
                        Purchase nextPurchase = (Purchase) purchase;
                        String purchaseToken = nextPurchase.getPurchaseToken();
                        // A null token throws and ends the loop, so purchases later in the list
                        // are not consumed.
                        if (purchaseToken == null) {
                            throw new IllegalArgumentException("Purchase token must be set");
                        } else {
                            ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
                            // Each purchase gets its own BillingCallbacks, so each consume reply
                            // is handled on its own.
                            BillingCallbacks consumeListener = new BillingCallbacks(this.manager);
                            // consumeAsync returns at once; the outcome reaches onConsumed later.
                            this.manager.billingClient.consumeAsync(params, consumeListener::onConsumed);
                        }
                    }
                } else {
                    ShopActivity activity = this.manager.activity;
                    // Throws NullPointerException when the manager has no activity.
                    Objects.requireNonNull(activity);

                    // The snackbar is posted through runOnUiThread so the view work runs on the
                    // main thread.
                    activity.runOnUiThread(new RestoreFailedSnackbarRunnable(activity));
                }
                return;
            default:
                if (purchaseList.size() > 0) {
                    for (Object purchase : purchaseList) {
                        Purchase nextPurchase = (Purchase) purchase;
                        ShopActivity activity = this.manager.activity;
                        Objects.requireNonNull(activity);
                        if (nextPurchase != null) {
                            nextPurchase.getSkus();
                            // Only the first sku is compared with upgrade_sku, so a purchase
                            // listing the upgrade second does not match.
                            if (nextPurchase.getSkus().get(0) != null && ((String) nextPurchase.getSkus().get(0))
                                    .equals(ShopActivity.appContext.getString(R.string.upgrade_sku))) {
                                if (nextPurchase.isAcknowledged()) {
                                    // The upgrade is unlocked before updateUi so the refreshed
                                    // screen shows the unlocked state.
                                    activity.unlockUpgrade();
                                    activity.updateUi();
                                    activity.runOnUiThread(new RestoredSnackbarRunnable(activity));
                                    // Moves on to the next purchase, so several acknowledged
                                    // upgrades each post a restored snackbar.
                                    continue;
                                }
                                // An unacknowledged upgrade posts a notice instead, and purchases
                                // of other skus post nothing.
                                activity.runOnUiThread(new RestoreNotAcknowledgedSnackbarRunnable(activity));
                            }
                        }
                    }
                } else {
                    ShopActivity activity = this.manager.activity;
                    Objects.requireNonNull(activity);

                    activity.runOnUiThread(new RestoreFailedSnackbarRunnable(activity));
                }
                return;
        }
    }
}
