// Stand-in for Google Play Billing Library's com.android.billingclient.api.QueryProductDetailsParams: the members the store calls.
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams {
    final List<Product> m_products;

    private QueryProductDetailsParams(List<Product> products) {
        m_products = products;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<Product> m_products;

        public Builder setProductList(List<Product> products) {
            m_products = products;
            return this;
        }

        /**
         * Takes any list, null included, whereas the Play Billing Library's build() throws on an
         * empty list or on one that mixes product types.
         */
        public QueryProductDetailsParams build() {
            return new QueryProductDetailsParams(m_products);
        }
    }

    public static class Product {
        final String m_productId;
        final String m_productType;

        private Product(String productId, String productType) {
            m_productId = productId;
            m_productType = productType;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private String m_productId;
            private String m_productType;

            public Builder setProductId(String productId) {
                m_productId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                m_productType = productType;
                return this;
            }

            public Product build() {
                return new Product(m_productId, m_productType);
            }
        }
    }
}
