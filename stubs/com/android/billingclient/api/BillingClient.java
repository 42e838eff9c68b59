// Stand-in for the Play Billing library's BillingClient (billing service, not rebuilt). It connects at once,
// answers with details for the SKUs asked for, holds no purchase and answers every purchase flow unpaid
// (user cancelled). Only a test's own call may hand it a purchase (heldPurchases). Answers arrive on the
// main thread, after the call returns, as the service's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    /** The account's purchases: none, unless a test adds one. */
    public final List<Purchase> heldPurchases = new ArrayList<>();
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Never calls onBillingServiceDisconnected, unlike the library, which calls it when the Play
     * service connection drops.
     */
    public void startConnection(final BillingClientStateListener listener) {
        ready = true;
        mainHandler.post(new Runnable() {
            public void run() {
                listener.onBillingSetupFinished(result(BillingResponseCode.OK));
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final int code = ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        final List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.getSkusList()) {
                details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.getSkuType())
                        .put("title", sku).toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mainHandler.post(new Runnable() {
            public void run() {
                listener.onSkuDetailsResponse(result(code), code == BillingResponseCode.OK ? details : null);
            }
        });
    }

    /**
     * The activity and params are ignored and no purchase screen appears here, unlike the library,
     * which opens the store's purchase UI.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        mainHandler.post(new Runnable() {
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
            }
        });
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        int code = BillingResponseCode.SERVICE_DISCONNECTED;
        if (ready) {
            code = BillingResponseCode.ITEM_NOT_OWNED;
            for (Purchase purchase : new ArrayList<>(heldPurchases)) {
                if (params.getPurchaseToken().equals(purchase.getPurchaseToken())) {
                    heldPurchases.remove(purchase);
                    code = BillingResponseCode.OK;
                }
            }
        }
        final int answer = code;
        mainHandler.post(new Runnable() {
            public void run() {
                listener.onConsumeResponse(result(answer), params.getPurchaseToken());
            }
        });
    }

    /**
     * skuType is ignored here, and every held purchase is returned; the library returns only
     * purchases of the given type.
     */
    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        final int code = ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        final List<Purchase> purchases = ready ? new ArrayList<>(heldPurchases) : new ArrayList<Purchase>();
        mainHandler.post(new Runnable() {
            public void run() {
                listener.onQueryPurchasesResponse(result(code), purchases);
            }
        });
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * The context is ignored here, while the library's build rejects a null context.
         */
        private Builder(Context context) {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here, and build never asks for it; the library's build throws unless
         * pending purchases were enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }
}
