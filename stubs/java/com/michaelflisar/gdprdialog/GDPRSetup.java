// Stand-in for the GDPR consent dialog library (com.michaelflisar.gdprdialog), written from its callers.
package com.michaelflisar.gdprdialog;

public class GDPRSetup {
    final GDPRNetwork[] m_networks;
    String m_privacyPolicyUrl;
    boolean m_forceSelection;
    boolean m_checkRequestLocation;

    public GDPRSetup(GDPRNetwork... networks) {
        m_networks = networks;
    }

    public GDPRSetup withPrivacyPolicy(String url) {
        m_privacyPolicyUrl = url;
        return this;
    }

    // the stand-in always shows a plain centred dialog
    public GDPRSetup withBottomSheet(boolean bottomSheet) {
        return this;
    }

    public GDPRSetup withForceSelection(boolean forceSelection) {
        m_forceSelection = forceSelection;
        return this;
    }

    // only the first switch counts here: whether the user's location is worked out at all
    public GDPRSetup withCheckRequestLocation(boolean checkRequestLocation, boolean b2, boolean b3) {
        m_checkRequestLocation = checkRequestLocation;
        return this;
    }
}
