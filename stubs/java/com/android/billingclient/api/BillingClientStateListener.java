// Stand-in for Google Play Billing Library's com.android.billingclient.api.BillingClientStateListener: the members the store calls.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
