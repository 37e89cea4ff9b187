/*
 * Holds the Unity Ads state shared by every core provider as a lazily created singleton. The first
 * initializeWithCoreProvider call with an app id initializes the SDK and registers this object as
 * its listener. Every SDK event is then relayed, in registration order, to each core provider
 * passed in. The class also remembers the last gdpr.consent value it wrote as SDK metadata.
 * Consent is written at initialization only when ProviderManager reports it, and later only when
 * setUserConsent changes it.
 */
package com.dorrelio.admanager.adapter.unity;

import android.app.Activity;

import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.admanager.utils.Log;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;
import com.unity3d.ads.metadata.MetaData;

import java.util.ArrayList;
import java.util.List;

public class UnityCommon implements IUnityAdsExtendedListener {

    private static final String TAG = "unity";
    /**
     * Created on the first getInstance call and never cleared.
     */
    private static UnityCommon m_instance;

    /**
     * Set before the SDK initialize call, so later calls never re-run initialization, even if that
     * first attempt threw.
     */
    private boolean m_initialized;
    /**
     * Mirrors the last gdpr.consent value written; it starts false, which is also the value
     * assumed when no consent metadata is written at initialization.
     */
    private boolean m_hasUserConsent;

    /**
     * Relay targets, kept in insertion order with no removal or duplicate check, so a listener
     * added twice receives each event twice.
     */
    private List<IUnityAdsExtendedListener> m_coreProviders = new ArrayList<>();

    public static UnityCommon getInstance() {
        if(m_instance == null) {
            m_instance = new UnityCommon();
        }
        return m_instance;
    }

    public void initializeWithCoreProvider(final Activity activity, String appId, IUnityAdsExtendedListener listener) {
        // The listener is added on every call, but only the first call with a non-null appId
        // initializes the SDK; later callers only join the relay list.
        m_coreProviders.add(listener);
        if(!m_initialized && appId != null) {
            try {
                m_initialized = true;
                // Consent metadata is committed before UnityAds.initialize is called; without
                // consent nothing is written and m_hasUserConsent stays false.
                if(ProviderManager.getInstance().getUserConsent()) {
                    m_hasUserConsent = true;
                    Log.d(TAG, "set user consent: " + m_hasUserConsent);
                    MetaData metaData = new MetaData(activity);
                    metaData.set("gdpr.consent", true);
                    metaData.commit();
                }
                Log.d(TAG, "initialize");
                // This singleton, not any core provider, is what the SDK calls; the relay methods
                // below pass each event on.
                UnityAds.addListener(this);
                // The SDK gets the application context; initialization failures are only logged
                // and are not passed on to any provider.
                UnityAds.initialize(activity.getApplicationContext(), appId, false, false, new IUnityAdsInitializationListener() {
                    @Override
                    public void onInitializationComplete() {
                        Log.d(TAG, "onInitializationComplete");
                    }

                    @Override
                    public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                        if(message != null) {
                            Log.e(TAG, "onInitializationFailed: " + message);
                        }
                        else {
                            Log.e(TAG, "onInitializationFailed");
                        }
                    }
                });
            }
            catch (Throwable err) {
                Log.e(TAG, "error initializing: " + err.toString(), err);
            }
        }
    }

    @Override
    public void onUnityAdsReady(String placementId) {
        // Each relay method calls every registered core provider in the order it was added.
        for(IUnityAdsExtendedListener listener : m_coreProviders) {
            listener.onUnityAdsReady(placementId);
        }
    }

    @Override
    public void onUnityAdsStart(String placementId) {
        for(IUnityAdsExtendedListener listener : m_coreProviders) {
            listener.onUnityAdsStart(placementId);
        }
    }

    @Override
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
        for(IUnityAdsExtendedListener listener : m_coreProviders) {
            listener.onUnityAdsFinish(placementId, finishState);
        }
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
        for(IUnityAdsExtendedListener listener : m_coreProviders) {
            listener.onUnityAdsError(error, message);
        }
    }

    public void onUnityAdsClick(String placementId) {
        for(IUnityAdsExtendedListener listener : m_coreProviders) {
            listener.onUnityAdsClick(placementId);
        }
    }

    public void onUnityAdsPlacementStateChanged(String placementId, UnityAds.PlacementState oldPlacementState, UnityAds.PlacementState newPlacementState) {
        for(IUnityAdsExtendedListener listener : m_coreProviders) {
            listener.onUnityAdsPlacementStateChanged(placementId, oldPlacementState, newPlacementState);
        }
    }

    public void setUserConsent(final Activity activity, boolean hasUserConsent) {
        try {
            // Example: with no consent at initialization the flag is false; setUserConsent(true)
            // writes true, a repeated true is skipped, and a call made before initialization
            // writes nothing.
            if(m_initialized && m_hasUserConsent != hasUserConsent) {
                m_hasUserConsent = hasUserConsent;
                Log.d(TAG, "set user consent: " + m_hasUserConsent);
                MetaData metaData = new MetaData(activity);
                metaData.set("gdpr.consent", hasUserConsent);
                metaData.commit();
            }
        }
        catch(Throwable err) {
            Log.e(TAG, "error in setUserConsent: " + err.toString(), err);
        }
    }
}
