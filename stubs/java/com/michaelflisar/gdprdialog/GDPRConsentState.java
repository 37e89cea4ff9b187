// Stand-in for the GDPR consent dialog library (com.michaelflisar.gdprdialog), written from its callers.
package com.michaelflisar.gdprdialog;

public class GDPRConsentState {
    private final GDPRConsent m_consent;
    private final GDPRLocation m_location;

    public GDPRConsentState(GDPRConsent consent, GDPRLocation location) {
        m_consent = consent;
        m_location = location;
    }

    public GDPRConsent getConsent() {
        return m_consent;
    }

    public GDPRLocation getLocation() {
        return m_location;
    }
}
