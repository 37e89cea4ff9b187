// Stand-in for Google Play Billing Library's com.android.billingclient.api.ProductDetails: the members the store calls.
// A one-time product has one-time offer details; a subscription one offer with one pricing phase.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class ProductDetails {
    private final String m_productId;
    private final String m_productType;
    private final PricingPhase m_price;

    ProductDetails(String productId, String productType, PricingPhase price) {
        m_productId = productId;
        m_productType = productType;
        m_price = price;
    }

    public String getProductId() {
        return m_productId;
    }

    public String getProductType() {
        return m_productType;
    }

    /** null for a subscription. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        if (!BillingClient.ProductType.INAPP.equals(m_productType)) {
            return null;
        }
        return new OneTimePurchaseOfferDetails(m_price);
    }

    /** null for a one-time product. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        if (!BillingClient.ProductType.SUBS.equals(m_productType)) {
            return null;
        }
        // The offer token is made from the product id, for example "offer-gold" for "gold", unlike
        // the opaque tokens Google Play hands out; a new list and offer come with each call.
        return Collections.singletonList(new SubscriptionOfferDetails("offer-" + m_productId, m_price));
    }

    public static class OneTimePurchaseOfferDetails {
        private final PricingPhase m_price;

        OneTimePurchaseOfferDetails(PricingPhase price) {
            m_price = price;
        }

        public String getFormattedPrice() {
            return m_price.getFormattedPrice();
        }

        public String getPriceCurrencyCode() {
            return m_price.getPriceCurrencyCode();
        }

        public long getPriceAmountMicros() {
            return m_price.getPriceAmountMicros();
        }
    }

    public static class SubscriptionOfferDetails {
        private final String m_offerToken;
        private final PricingPhase m_price;

        SubscriptionOfferDetails(String offerToken, PricingPhase price) {
            m_offerToken = offerToken;
            m_price = price;
        }

        public String getOfferToken() {
            return m_offerToken;
        }

        public PricingPhases getPricingPhases() {
            return new PricingPhases(Collections.singletonList(m_price));
        }
    }

    public static class PricingPhases {
        private final List<PricingPhase> m_phases;

        PricingPhases(List<PricingPhase> phases) {
            m_phases = phases;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return m_phases;
        }
    }

    public static class PricingPhase {
        private final String m_formattedPrice;
        private final String m_priceCurrencyCode;
        private final long m_priceAmountMicros;

        PricingPhase(String formattedPrice, String priceCurrencyCode, long priceAmountMicros) {
            m_formattedPrice = formattedPrice;
            m_priceCurrencyCode = priceCurrencyCode;
            m_priceAmountMicros = priceAmountMicros;
        }

        public String getFormattedPrice() {
            return m_formattedPrice;
        }

        public String getPriceCurrencyCode() {
            return m_priceCurrencyCode;
        }

        public long getPriceAmountMicros() {
            return m_priceAmountMicros;
        }
    }
}
