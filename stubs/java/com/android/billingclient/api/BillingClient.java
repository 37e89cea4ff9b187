// Stand-in for Google Play Billing Library's com.android.billingclient.api.BillingClient: the members the store calls.
// Products come from a catalog file (System property "billing.catalog", default
// "stubs/billing/catalog.json", relative to the working directory). Every answer is posted on the
// main looper. No purchase is paid: a billing flow always ends with USER_CANCELED. (A test that
// needs a paid purchase makes it with code of its own, for example a shadow of launchBillingFlow
// that hands a Purchase to the PurchasesUpdatedListener.)
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }


    private final PurchasesUpdatedListener m_listener;
    private final List<ProductDetails> m_catalog = new ArrayList<ProductDetails>();
    private boolean m_ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        m_listener = listener;
    }

    /**
     * The context is ignored here.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener m_listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            m_listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds without checks, while the Play Billing Library's build() throws when no listener
         * was set or pending purchases were not enabled.
         */
        public BillingClient build() {
            return new BillingClient(m_listener);
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }

    public synchronized boolean isReady() {
        return m_ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        String path = System.getProperty("billing.catalog", "stubs/billing/catalog.json");
        BillingResult answer;
        try {
            JSONArray products = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)).getJSONArray("products");
            synchronized (this) {
                m_catalog.clear();
                for (int i = 0; i < products.length(); i++) {
                    JSONObject p = products.getJSONObject(i);
                    m_catalog.add(new ProductDetails(p.getString("id"), p.getString("type"),
                            new ProductDetails.PricingPhase(p.getString("price"), p.getString("currency"), p.getLong("micros"))));
                }
                m_ready = true;
            }
            answer = result(BillingResponseCode.OK, "");
        } catch (Exception e) {
            answer = result(BillingResponseCode.BILLING_UNAVAILABLE, "billing catalog " + path + " not readable: " + e);
        }
        final BillingResult setupResult = answer;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(setupResult);
            }
        });
    }

    public synchronized void endConnection() {
        m_ready = false;
    }

    /**
     * Once connected, every feature counts as supported, whereas the Play Billing Library answers
     * per feature and device.
     */
    public BillingResult isFeatureSupported(String feature) {
        if (!isReady()) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        }
        return result(BillingResponseCode.OK, "");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final List<ProductDetails> found = new ArrayList<ProductDetails>();
        final BillingResult answer;
        synchronized (this) {
            if (m_ready) {
                for (QueryProductDetailsParams.Product product : params.m_products) {
                    for (ProductDetails details : m_catalog) {
                        if (details.getProductId().equals(product.m_productId) && details.getProductType().equals(product.m_productType)) {
                            found.add(details);
                        }
                    }
                }
                answer = result(BillingResponseCode.OK, "");
            } else {
                answer = result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(answer, found);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        }
        post(new Runnable() {
            @Override
            public void run() {
                m_listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "not paid (billing stand-in)"), null);
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    /**
     * Gives OK for any token while connected, whereas the Play Billing Library checks the token
     * with Google Play.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final BillingResult answer = isReady() ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(answer);
            }
        });
    }

    /**
     * Like acknowledgePurchase, this answers OK for any token while connected and hands the token
     * back unchanged.
     */
    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final BillingResult answer = isReady() ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(answer, params.m_purchaseToken);
            }
        });
    }
}
