// Stand-in for the Play Billing library's PurchasesUpdatedListener (billing service, not rebuilt): receives the answer to a purchase flow.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
