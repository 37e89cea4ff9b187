// Stand-in for Google Play Billing Library's com.android.billingclient.api.ProductDetailsResponseListener: the members the store calls.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
