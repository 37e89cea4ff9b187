// Stand-in for Google Play Billing Library's com.android.billingclient.api.Purchase: the members the store calls.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final String m_productId;
    private final String m_purchaseToken;
    private final int m_purchaseState;

    /**
     * Takes the fields directly, unlike the library's constructor, which parses the purchase JSON
     * and its signature.
     */
    public Purchase(String productId, String purchaseToken, int purchaseState) {
        m_productId = productId;
        m_purchaseToken = purchaseToken;
        m_purchaseState = purchaseState;
    }

    public List<String> getProducts() {
        return Collections.singletonList(m_productId);
    }

    public String getPurchaseToken() {
        return m_purchaseToken;
    }

    public int getPurchaseState() {
        return m_purchaseState;
    }
}
