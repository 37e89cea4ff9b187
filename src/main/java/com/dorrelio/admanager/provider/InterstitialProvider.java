/*
 * Adapters report loading through the onInterstitial callbacks, which all end in setLoaded.
 * setLoaded keeps a per-instance flag and a static set of loaded providers shared by every
 * subclass, then compares the placements available before and after the change. A failed load
 * schedules a fetchAd retry on the main looper, and a closed ad starts the next fetch. Opened,
 * closed and failed-to-show report ProviderManager's current interstitial placement.
 */
package com.dorrelio.admanager.provider;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Base for interstitial adapters. The load state is kept from the callbacks the adapters call, and
 * ProviderManager's EventListener hears when a placement gets its first loaded ad (ready) or loses
 * its last one (unavailable), counting the loaded ads of every interstitial provider.
 */
public abstract class InterstitialProvider extends Provider {
    /**
     * Thirty seconds; each failed load schedules one retry, so an adapter that keeps failing keeps
     * retrying at this pace.
     */
    private static final int RETRY_DELAY_MILLIS = 30 * 1000;

    /**
     * Shared by all interstitial providers; its membership always mirrors each instance's
     * m_isLoaded, and a placement counts as available while any provider serving it is in here.
     */
    private static final Set<InterstitialProvider> m_loadedProviders = new HashSet<>();

    private boolean m_isLoaded;

    @Override
    public String getType() {
        return "interstitial";
    }

    // Adapters that load by themselves (Unity) keep this default.
    public void fetchAd() { }

    public boolean isInterstitialLoaded() {
        return m_isLoaded;
    }

    public abstract void showInterstitial(Activity activity);

    // Callbacks for the adapters

    public void onInterstitialInitialized() {
        logDebug("onInterstitialInitialized");
        // Initialization triggers the first load; with the default fetchAd this does nothing.
        fetchAd();
    }

    public void onInterstitialLoading() {
        logDebug("onInterstitialLoading");
        setLoaded(false);
    }

    public void onInterstitialLoaded() {
        logDebug("onInterstitialLoaded");
        setLoaded(true);
    }

    public void onInterstitialFailedToLoad() {
        logDebug("onInterstitialFailedToLoad, retry in " + RETRY_DELAY_MILLIS + " ms");
        setLoaded(false);
        // The retry runs on the main thread whatever thread reported the failure, and it still
        // runs if another load began in the meantime.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchAd();
            }
        }, RETRY_DELAY_MILLIS);
    }

    public void onInterstitialConsumed() {
        logDebug("onInterstitialConsumed");
        setLoaded(false);
    }

    public void onInterstitialOpened() {
        logDebug("onInterstitialOpened");
        ProviderManager pm = ProviderManager.getInstance();
        if (pm.hasEventListener())
            pm.getEventListener().onInterstitialOpened(pm.getCurInterstitialPlacementId(), getId());
    }

    public void onInterstitialClosed() {
        logDebug("onInterstitialClosed");
        ProviderManager pm = ProviderManager.getInstance();
        if (pm.hasEventListener())
            pm.getEventListener().onInterstitialClosed(pm.getCurInterstitialPlacementId(), getId());

        // fetch the next ad
        fetchAd();
    }

    public void onInterstitialFailedToShow() {
        logDebug("onInterstitialFailedToShow");
        ProviderManager pm = ProviderManager.getInstance();
        if (pm.hasEventListener())
            pm.getEventListener().onInterstitialFailedToShow(pm.getCurInterstitialPlacementId(), getId());
    }

    public void onInterstitialTapped() {
        logDebug("onInterstitialTapped");
    }

    private void setLoaded(boolean isLoaded) {
        // Reporting the same state twice changes nothing and fires no events.
        if (m_isLoaded == isLoaded)
            return;

        // Snapshot taken before the set changes so the two sets can be compared. Example:
        // placement A served by p1 and p2 with p1 loaded; p2 loads, A was already available, no
        // event; p1 is consumed, A stays available through p2, no event; p2 is consumed, A drops
        // out and onInterstitialUnavailable(A) fires.
        Set<String> wasAvailable = getAvailablePlacements();
        m_isLoaded = isLoaded;
        if (isLoaded)
            m_loadedProviders.add(this);
        else
            m_loadedProviders.remove(this);
        Set<String> isAvailable = getAvailablePlacements();

        ProviderManager pm = ProviderManager.getInstance();
        // The state is kept even without a listener; only the events are skipped, and they are not
        // replayed later.
        if (!pm.hasEventListener())
            return;
        for (String placementId : isAvailable) {
            if (!wasAvailable.contains(placementId))
                pm.getEventListener().onInterstitialReady(placementId);
        }
        for (String placementId : wasAvailable) {
            if (!isAvailable.contains(placementId))
                pm.getEventListener().onInterstitialUnavailable(placementId);
        }
    }

    /**
     * The union of the placements mapped to each loaded provider's id, asked of ProviderManager
     * afresh on every call.
     */
    private static Set<String> getAvailablePlacements() {
        Set<String> placements = new HashSet<>();
        for (InterstitialProvider p : m_loadedProviders)
            placements.addAll(ProviderManager.getInstance().getPlacementsForTypeAndProviderId("interstitial", p.getId()));
        return placements;
    }
}
