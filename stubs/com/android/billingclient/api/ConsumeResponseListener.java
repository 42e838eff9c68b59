// Stand-in for the Play Billing library's ConsumeResponseListener (billing service, not rebuilt): receives the answer to a consume request.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
