// Stand-in for Google Play Billing Library's com.android.billingclient.api.ConsumeResponseListener: the members the store calls.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
