// Stand-in for the GDPR consent dialog library (com.michaelflisar.gdprdialog), written from its callers.
package com.michaelflisar.gdprdialog;

public enum GDPRConsent {
    UNKNOWN,
    NO_CONSENT,
    PERSONAL_CONSENT
}
