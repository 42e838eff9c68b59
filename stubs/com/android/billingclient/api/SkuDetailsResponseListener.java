// Stand-in for the Play Billing library's SkuDetailsResponseListener (billing service, not rebuilt): receives the answer to a SKU details query.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
