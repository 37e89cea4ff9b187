// Stand-in for the GDPR consent dialog library (com.michaelflisar.gdprdialog), written from its callers.
package com.michaelflisar.gdprdialog;

public class GDPRNetwork {
    private final String m_name;

    public GDPRNetwork(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }
}
