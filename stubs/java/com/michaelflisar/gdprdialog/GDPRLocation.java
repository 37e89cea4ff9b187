// Stand-in for the GDPR consent dialog library (com.michaelflisar.gdprdialog), written from its callers.
package com.michaelflisar.gdprdialog;

public enum GDPRLocation {
    UNDEFINED,
    IN_EAA,
    NOT_IN_EAA
}
