// Stand-in for the GDPR consent dialog library (com.michaelflisar.gdprdialog), written from its callers.
// The answer is kept in SharedPreferences "gdpr_consent"; the location comes from the device's
// time zone (Europe/... is in the EEA). Callbacks run posted on the main looper.
package com.michaelflisar.gdprdialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.michaelflisar.gdprdialog.helper.GDPRPreperationData;

import java.util.TimeZone;

public class GDPR {
    private static final String TAG = "GDPR";
    private static GDPR m_singleton;
    private SharedPreferences m_prefs;
    private GDPRLocation m_location = GDPRLocation.UNDEFINED;

    public interface IGDPRCallback {
        void onConsentNeedsToBeRequested(GDPRPreperationData data);

        void onConsentInfoUpdate(GDPRConsentState consentState, boolean isNewState);
    }

    public static GDPR getInstance() {
        if (m_singleton == null)
            m_singleton = new GDPR();
        return m_singleton;
    }

    public GDPR init(Context context) {
        m_prefs = context.getApplicationContext().getSharedPreferences("gdpr_consent", Context.MODE_PRIVATE);
        return this;
    }

    /** The stored answer, or an unknown consent at the last worked-out location. */
    public GDPRConsentState getConsentState() {
        if (m_prefs == null)
            return null;
        String consent = m_prefs.getString("consent", null);
        if (consent == null)
            return new GDPRConsentState(GDPRConsent.UNKNOWN, m_location);
        return new GDPRConsentState(GDPRConsent.valueOf(consent), GDPRLocation.valueOf(m_prefs.getString("location", GDPRLocation.UNDEFINED.name())));
    }

    public <T extends Activity & IGDPRCallback> void checkIfNeedsToBeShown(final T activity, final GDPRSetup setup) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (m_prefs.contains("consent")) {
                    GDPRConsentState state = getConsentState();
                    Log.i(TAG, "stored answer: " + state.getConsent() + ", " + state.getLocation());
                    activity.onConsentInfoUpdate(state, false);
                } else {
                    if (setup.m_checkRequestLocation)
                        m_location = TimeZone.getDefault().getID().startsWith("Europe/") ? GDPRLocation.IN_EAA : GDPRLocation.NOT_IN_EAA;
                    Log.i(TAG, "no stored answer, location: " + m_location + " (time zone " + TimeZone.getDefault().getID() + ")");
                    activity.onConsentNeedsToBeRequested(new GDPRPreperationData(m_location));
                }
            }
        });
    }

    public <T extends Activity & IGDPRCallback> void showDialog(final T activity, GDPRSetup setup, final GDPRLocation location) {
        StringBuilder names = new StringBuilder();
        for (GDPRNetwork n : setup.m_networks)
            names.append(names.length() == 0 ? "" : ", ").append(n.getName());
        String message = "This game and its partners use your data to show ads and measure use: " + names + ".";
        if (setup.m_privacyPolicyUrl != null)
            message += "\nPrivacy policy: " + setup.m_privacyPolicyUrl;
        Log.i(TAG, "show dialog: " + message);

        // The dialog offers only Agree and Decline, so a stored answer is always PERSONAL_CONSENT
        // or NO_CONSENT; the real library's dialog also has a non-personalised choice.
        new AlertDialog.Builder(activity)
                .setTitle("Your privacy")
                .setMessage(message)
                .setCancelable(!setup.m_forceSelection)
                .setPositiveButton("Agree", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(activity, GDPRConsent.PERSONAL_CONSENT, location);
                    }
                })
                .setNegativeButton("Decline", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(activity, GDPRConsent.NO_CONSENT, location);
                    }
                })
                .show();
    }

    private <T extends Activity & IGDPRCallback> void answer(T activity, GDPRConsent consent, GDPRLocation location) {
        m_prefs.edit().putString("consent", consent.name()).putString("location", location.name()).commit();
        Log.i(TAG, "answer: " + consent + ", " + location);
        activity.onConsentInfoUpdate(getConsentState(), true);
    }
}
