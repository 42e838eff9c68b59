// Stand-in for the Play Billing library's PurchasesResponseListener (billing service, not rebuilt): receives the answer to a purchases query.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
