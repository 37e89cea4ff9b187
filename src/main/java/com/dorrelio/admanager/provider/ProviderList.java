/*
 * Keeps providers in the order they were added; getProviders returns the live list itself.
 */
package com.dorrelio.admanager.provider;

import java.util.ArrayList;
import java.util.List;

public class ProviderList {
    private final List<Provider> m_providers = new ArrayList<>();

    public void add(Provider provider) {
        m_providers.add(provider);
    }

    public List<Provider> getProviders() {
        return m_providers;
    }
}
