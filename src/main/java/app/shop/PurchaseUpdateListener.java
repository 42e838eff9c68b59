package app.shop;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.internal.play_billing.zzgh;

import de.zallarex.document.qrcode.scanner.R;
import de.zallarex.document.qrcode.scanner.ShopActivity;

import java.util.List;
import java.util.Objects;

import app.scan.ui.RestoreFailedSnackbarRunnable;
import app.scan.ui.RestoredSnackbarRunnable;
import app.scan.ui.RestoreNotAcknowledgedSnackbarRunnable;

import s1.a0_2;
import s1.g_2;
import s1.h;
import s1.j_2;
import s1.p;
import s1.q_2;
import s1.x_2;
import s1.y_2;
import s1.z_2;

import analytics.event.u;

/**
 * Handles a list of purchases: mode 0 consumes every purchase, any other mode
 * restores the upgrade once its purchase is acknowledged.
 */
public final class PurchaseUpdateListener implements j_2 {
    public final int mode;
    public final BillingManager manager;

    public PurchaseUpdateListener(BillingManager manager, int mode) {
        this.mode = mode;
        this.manager = manager;
    }

    @Override
    public void a(g_2 billingResult, List purchaseList) {
        switch (this.mode) {
            case 0:
                if (purchaseList.size() > 0) {
                    for (Object purchase : purchaseList) {
                        Purchase nextPurchase = (Purchase) purchase;
                        String purchaseToken = nextPurchase.b();
                        if (purchaseToken == null) {
                            throw new IllegalArgumentException("Purchase token must be set");
                        } else {
                            h params = new h();
                            params.a = purchaseToken;
                            u billingClient = this.manager.billingClient;
                            PurchaseConsumeListener consumeListener = new PurchaseConsumeListener(this.manager);
                            s1.d client = (s1.d) billingClient;
                            if (!client.w()) {
                                // Client not ready: log and report the failure to the listener
                                y_2 logger = client.g;
                                g_2 result = z_2.l;
                                zzgh logEntry = x_2.b(2, 4, result);
                                ((a0_2) logger).a(logEntry);
                                consumeListener.a(result, params.a);
                                continue;
                            }
                            if (client.I(new p(client, params, consumeListener, 0), 30000L,
                                    new q_2(client, consumeListener, params), client.E()) == null) {
                                g_2 result = client.G();
                                y_2 logger = client.g;
                                zzgh logEntry = x_2.b(25, 4, result);
                                ((a0_2) logger).a(logEntry);
                                consumeListener.a(result, params.a);
                            }
                        }
                    }
                } else {
                    ShopActivity activity = this.manager.activity;
                    Objects.requireNonNull(activity);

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
                            nextPurchase.c();
                            if (nextPurchase.c().get(0) != null && ((String) nextPurchase.c().get(0))
                                    .equals(ShopActivity.context.getString(R.string.upgrade_sku))) {
                                if (nextPurchase.c.optBoolean("acknowledged", true)) {
                                    activity.unlockUpgrade();
                                    activity.updateUi();
                                    activity.runOnUiThread(new RestoredSnackbarRunnable(activity));
                                    continue;
                                }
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
