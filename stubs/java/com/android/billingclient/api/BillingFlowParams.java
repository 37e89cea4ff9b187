// Stand-in for Google Play Billing Library's com.android.billingclient.api.BillingFlowParams: the members the store calls.
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {
    final List<ProductDetailsParams> m_productDetailsParams;

    private BillingFlowParams(List<ProductDetailsParams> productDetailsParams) {
        m_productDetailsParams = productDetailsParams;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<ProductDetailsParams> m_productDetailsParams;

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParams) {
            m_productDetailsParams = productDetailsParams;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(m_productDetailsParams);
        }
    }

    public static class ProductDetailsParams {
        final ProductDetails m_productDetails;

        private ProductDetailsParams(ProductDetails productDetails) {
            m_productDetails = productDetails;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private ProductDetails m_productDetails;

            public Builder setProductDetails(ProductDetails productDetails) {
                m_productDetails = productDetails;
                return this;
            }

            /**
             * The token is dropped, and build() checks nothing, whereas the Play Billing Library
             * keeps the token and requires it for a subscription.
             */
            public Builder setOfferToken(String offerToken) {
                return this;
            }

            public ProductDetailsParams build() {
                return new ProductDetailsParams(m_productDetails);
            }
        }
    }
}
