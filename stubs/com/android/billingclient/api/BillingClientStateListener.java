// Stand-in for the Play Billing library's BillingClientStateListener (billing service, not rebuilt): receives the connection's setup result.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
