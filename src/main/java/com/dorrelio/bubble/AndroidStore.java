package com.dorrelio.bubble;

import android.content.Intent;

/**
 * The in-app purchase store as MainActivity uses it. The lifecycle hooks do nothing unless a store
 * needs them.
 */
public abstract class AndroidStore {

    public void onStart() {
    }

    public void onStop() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public abstract boolean isInitialized();

    public abstract boolean isEnabled();

    /**
     * Asks for the product's details; the answer reaches the engine as a user event. Returns
     * whether the request was sent.
     */
    public abstract boolean requestStoreProductInfo(String storeProductId);

    /** The price text, "" until the product's details are known. */
    public abstract String getStoreProductPrice(String storeProductId);

    public abstract String getStoreProductPriceCurrencyCode(String storeProductId);

    public abstract int getStoreProductPriceAmountMicros(String storeProductId);

    /** Starts the purchase flow; the outcome reaches the engine as a user event. */
    public abstract boolean purchaseStoreProduct(String storeProductId);

    public abstract boolean areSubscriptionsSupported();

    public abstract boolean subscribeToStoreProduct(String storeProductId);

    public abstract String getLastPurchaseToken(String storeProductId);
}
