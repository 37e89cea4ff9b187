/*
 * The constructor builds the BillingClient with this object as its purchase listener and starts
 * the connection. Product info and purchases both go through queryProduct, which caches
 * ProductDetails by id so the price getters can answer synchronously. A billing flow records its
 * product id; onPurchasesUpdated clears it and passes each paid purchase to handlePurchase.
 * handlePurchase consumes or acknowledges the purchase by its cached product type, and
 * finishPurchase stores the token and posts the result event.
 */
package com.dorrelio.bubble;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.dorrelio.grumpy.GrumpyActivity;
import com.dorrelio.grumpy.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The store over Google Play Billing. The engine calls in from its own thread; billing answers
 * arrive on the main thread and reach the engine as user events carrying the product id:
 * storeProductInfoReceived / storeProductInfoFailed, storePurchaseSucceeded / storePurchaseFailed
 * (purchases and subscriptions alike).
 */
public class AndroidStoreGoogle extends AndroidStore implements PurchasesUpdatedListener {
    private static final String TAG = "AndroidStoreGoogle";

    private final GrumpyActivity m_activity;
    private final BillingClient m_billingClient;
    /**
     * Written by queryProduct on billing callbacks and read by getPrice from the engine's thread,
     * hence a concurrent map; an entry is never removed.
     */
    private final Map<String, ProductDetails> m_productDetails = new ConcurrentHashMap<String, ProductDetails>();
    /**
     * Token of the last consumed or acknowledged purchase per product id; a later purchase of the
     * same product overwrites it.
     */
    private final Map<String, String> m_purchaseTokens = new ConcurrentHashMap<String, String>();

    /** The product whose billing flow is open; a failed flow's answer carries no purchase to name it. */
    private volatile String m_flowProductId;

    /** Set once billing answered the connection, whether or not it is usable. */
    private volatile boolean m_setupFinished;

    /**
     * Receives the found details, or null once every product type was tried without a result.
     */
    private interface ProductListener {
        void onProduct(ProductDetails details);
    }

    /**
     * Immutable snapshot of one price, built from either the one-time offer or a subscription
     * pricing phase.
     */
    private static class Price {
        final String m_text;
        final String m_currencyCode;
        final long m_micros;

        Price(String text, String currencyCode, long micros) {
            m_text = text;
            m_currencyCode = currencyCode;
            m_micros = micros;
        }
    }

    public AndroidStoreGoogle(GrumpyActivity activity) {
        m_activity = activity;
        // Enabling pending purchases lets unpaid purchases be reported; handlePurchase skips those
        // not yet PURCHASED.
        m_billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        m_billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "billing setup finished: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                // Set on any response code, so isInitialized can be true while isEnabled is false;
                // a disconnect does not clear it and no reconnection is attempted here.
                m_setupFinished = true;
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "billing service disconnected");
            }
        });
    }

    @Override
    public void onDestroy() {
        m_billingClient.endConnection();
    }

    @Override
    public boolean isInitialized() {
        return m_setupFinished;
    }

    /** Whether billing is connected and usable. */
    @Override
    public boolean isEnabled() {
        // isReady reflects the live connection, unlike m_setupFinished.
        return m_billingClient.isReady();
    }

    @Override
    public boolean areSubscriptionsSupported() {
        // Any response other than OK, including a disconnected client, counts as unsupported.
        return m_billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Asks billing for the product, trying each type in turn, keeps the details found and passes
     * them (or null) to the listener on the main thread.
     */
    private void queryProduct(final String storeProductId, final List<String> productTypes, final ProductListener listener) {
        // Only the head of the list is queried; the rest is tried in turn when nothing comes back.
        // The list must not be empty. Example: for [INAPP, SUBS] a subscription id returns nothing
        // as INAPP, then is found as SUBS; an unknown id fails both and the listener gets null.
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(storeProductId).setProductType(productTypes.get(0)).build();
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(product)).build();
        m_billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null && !productDetailsList.isEmpty()) {
                    // Cached before the listener runs, so the price getters already answer when
                    // the engine handles the event.
                    m_productDetails.put(storeProductId, productDetailsList.get(0));
                    listener.onProduct(productDetailsList.get(0));
                } else if (productTypes.size() > 1) {
                    // The retry answers through the same listener, so it is called once per query
                    // either way.
                    queryProduct(storeProductId, productTypes.subList(1, productTypes.size()), listener);
                } else {
                    Log.d(TAG, "no product details for " + storeProductId + ": " + billingResult.getDebugMessage());
                    listener.onProduct(null);
                }
            }
        });
    }

    @Override
    public boolean requestStoreProductInfo(final String storeProductId) {
        queryProduct(storeProductId, Arrays.asList(BillingClient.ProductType.INAPP, BillingClient.ProductType.SUBS), new ProductListener() {
            @Override
            public void onProduct(ProductDetails details) {
                // The product id rides with the event so the engine can match the answer to its
                // request.
                m_activity.enqueueUserEvent(details != null ? "storeProductInfoReceived" : "storeProductInfoFailed", storeProductId);
            }
        });
        // Always true; success or failure only arrives through the event.
        return true;
    }

    /** The kept price of a product, or null when its details are unknown. */
    private Price getPrice(String storeProductId) {
        ProductDetails details = m_productDetails.get(storeProductId);
        if (details == null) {
            return null;
        }
        ProductDetails.OneTimePurchaseOfferDetails oneTime = details.getOneTimePurchaseOfferDetails();
        if (oneTime != null) {
            return new Price(oneTime.getFormattedPrice(), oneTime.getPriceCurrencyCode(), oneTime.getPriceAmountMicros());
        }
        // A product with no one-time offer is read as a subscription: the first pricing phase of
        // its first offer.
        ProductDetails.PricingPhase phase = details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0);
        return new Price(phase.getFormattedPrice(), phase.getPriceCurrencyCode(), phase.getPriceAmountMicros());
    }

    @Override
    public String getStoreProductPrice(String storeProductId) {
        Price price = getPrice(storeProductId);
        // An empty string rather than null while the details are unknown, unlike the currency code
        // getter.
        return price != null ? price.m_text : "";
    }

    @Override
    public String getStoreProductPriceCurrencyCode(String storeProductId) {
        Price price = getPrice(storeProductId);
        return price != null ? price.m_currencyCode : null;
    }

    @Override
    public int getStoreProductPriceAmountMicros(String storeProductId) {
        Price price = getPrice(storeProductId);
        // Micros are the price times one million, e.g. a price of 1.99 gives 1990000; 0 while
        // unknown.
        return price != null ? (int) price.m_micros : 0;
    }

    @Override
    public String getLastPurchaseToken(String storeProductId) {
        return m_purchaseTokens.get(storeProductId);
    }

    @Override
    public boolean purchaseStoreProduct(String storeProductId) {
        // Queried as INAPP only, so a subscription id ends in storePurchaseFailed here; it has to
        // go through subscribeToStoreProduct.
        startBillingFlow(storeProductId, BillingClient.ProductType.INAPP);
        return true;
    }

    @Override
    public boolean subscribeToStoreProduct(String storeProductId) {
        startBillingFlow(storeProductId, BillingClient.ProductType.SUBS);
        return true;
    }

    private void startBillingFlow(final String storeProductId, String productType) {
        queryProduct(storeProductId, Collections.singletonList(productType), new ProductListener() {
            @Override
            public void onProduct(ProductDetails details) {
                if (details == null) {
                    m_activity.enqueueUserEvent("storePurchaseFailed", storeProductId);
                    return;
                }
                BillingFlowParams.ProductDetailsParams.Builder productParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details);
                List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
                // One-time products have no subscription offers; a subscription is bought with its
                // first offer's token.
                if (offers != null && !offers.isEmpty()) {
                    productParams.setOfferToken(offers.get(0).getOfferToken());
                }
                BillingFlowParams params = BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(productParams.build())).build();
                // Recorded before the launch so a failed answer, which carries no purchase, can
                // still be tied to the product; cleared again when the launch fails because the
                // failure event is sent right here.
                m_flowProductId = storeProductId;
                BillingResult result = m_billingClient.launchBillingFlow(m_activity, params);
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "billing flow not launched for " + storeProductId + ": " + result.getDebugMessage());
                    m_flowProductId = null;
                    m_activity.enqueueUserEvent("storePurchaseFailed", storeProductId);
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Read and cleared at once, so one flow's id names at most one failure. Example: the user
        // cancels, the code is not OK and purchases is null, so storePurchaseFailed is sent for
        // the recorded id; an update with no flow open sends no failure event.
        String flowProductId = m_flowProductId;
        m_flowProductId = null;
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            Log.d(TAG, "purchase of " + flowProductId + " not completed: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
            if (flowProductId != null) {
                m_activity.enqueueUserEvent("storePurchaseFailed", flowProductId);
            }
            return;
        }
        // A successful answer may carry several purchases, each handled by its own product id, not
        // by the recorded flow id.
        for (Purchase purchase : purchases) {
            handlePurchase(purchase);
        }
    }

    /** A paid purchase is consumed (one-time products) or acknowledged (subscriptions). */
    private void handlePurchase(final Purchase purchase) {
        // Only the first product of a purchase is used to name it.
        final String productId = purchase.getProducts().get(0);
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Log.d(TAG, "purchase of " + productId + " is not paid yet");
            return;
        }
        ProductDetails details = m_productDetails.get(productId);
        // The type comes from the cache; when this product's details were never fetched, the
        // purchase is consumed as a one-time product.
        if (details != null && BillingClient.ProductType.SUBS.equals(details.getProductType())) {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            m_billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    // The acknowledge answer carries no token, so the purchase's own token is
                    // passed on.
                    finishPurchase(productId, purchase.getPurchaseToken(), billingResult);
                }
            });
        } else {
            ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            m_billingClient.consumeAsync(params, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    finishPurchase(productId, purchaseToken, billingResult);
                }
            });
        }
    }

    private void finishPurchase(String productId, String purchaseToken, BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // The token is kept only on success, so getLastPurchaseToken returns null until a
            // purchase of that product has been consumed or acknowledged.
            m_purchaseTokens.put(productId, purchaseToken);
            m_activity.enqueueUserEvent("storePurchaseSucceeded", productId);
        } else {
            Log.e(TAG, "purchase of " + productId + " not finished: " + billingResult.getDebugMessage());
            m_activity.enqueueUserEvent("storePurchaseFailed", productId);
        }
    }
}
