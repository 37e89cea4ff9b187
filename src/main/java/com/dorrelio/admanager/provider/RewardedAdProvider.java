/*
 * Rewarded adapters report progress through the onRewardedAd callbacks, and the load ones funnel
 * into setLoaded, which updates the instance flag and a static set shared by every rewarded
 * subclass and diffs the placements available before and after. A failed load schedules a fetchAd
 * retry on the main looper, and a close starts the next fetch. The reward flag is cleared by the
 * show request, set by the grant and read when the ad closes.
 */
package com.dorrelio.admanager.provider;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Base for rewarded ad adapters. The load state is kept from the callbacks the adapters call, and
 * ProviderManager's EventListener hears when a placement gets its first loaded ad (ready) or loses
 * its last one (unavailable), counting the loaded ads of every rewarded provider. The closed event
 * says whether the reward was granted since the show request.
 */
public abstract class RewardedAdProvider extends Provider {
    /**
     * Thirty seconds between a failed load and the next fetchAd; repeated failures keep
     * rescheduling at this pace.
     */
    private static final int RETRY_DELAY_MILLIS = 30 * 1000;

    /**
     * Shared across all rewarded providers and kept in step with each m_isLoaded; a placement is
     * available while any provider serving it is in here.
     */
    private static final Set<RewardedAdProvider> m_loadedProviders = new HashSet<>();

    private boolean m_isLoaded;
    /**
     * Example: show request sets false, grant sets true, close reports isCompleted true; a close
     * with no grant reports false. Nothing clears it on close, so a close without a new show
     * request repeats the last value.
     */
    private boolean m_isRewardGranted;

    @Override
    public String getType() {
        return "rewarded";
    }

    // Adapters that load by themselves (Unity) keep this default.
    public void fetchAd() { }

    public boolean isRewardedAdLoaded() {
        return m_isLoaded;
    }

    public abstract void showRewardedAd(Activity activity);

    // Callbacks for the adapters

    public void onRewardedAdInitialized() {
        logDebug("onRewardedAdInitialized");
        // Initialization starts the first load; adapters keeping the default fetchAd load on their
        // own.
        fetchAd();
    }

    public void onRewardedAdLoading() {
        logDebug("onRewardedAdLoading");
        setLoaded(false);
    }

    public void onRewardedAdLoaded() {
        logDebug("onRewardedAdLoaded");
        setLoaded(true);
    }

    public void onRewardedAdFailedToLoad() {
        logDebug("onRewardedAdFailedToLoad, retry in " + RETRY_DELAY_MILLIS + " ms");
        setLoaded(false);
        // Posted to the main thread regardless of the calling thread; the retry is not cancelled
        // if the ad loads in the meantime.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchAd();
            }
        }, RETRY_DELAY_MILLIS);
    }

    public void onRewardedAdConsumed() {
        logDebug("onRewardedAdConsumed");
        setLoaded(false);
    }

    public void onRewardedAdShowRequest() {
        logDebug("onRewardedAdShowRequest");
        // Clearing here ensures a grant from an earlier show does not count for this one.
        m_isRewardGranted = false;
    }

    public void onRewardGranted() {
        logDebug("onRewardGranted");
        m_isRewardGranted = true;
    }

    public void onRewardedAdOpened() {
        logDebug("onRewardedAdOpened");
        ProviderManager pm = ProviderManager.getInstance();
        if (pm.hasEventListener())
            pm.getEventListener().onRewardedAdOpened(pm.getCurRewardedPlacementId(), getId());
    }

    public void onRewardedAdClosed() {
        logDebug("onRewardedAdClosed");
        ProviderManager pm = ProviderManager.getInstance();
        if (pm.hasEventListener())
            pm.getEventListener().onRewardedAdClosed(pm.getCurRewardedPlacementId(), getId(), m_isRewardGranted);

        // fetch the next ad
        fetchAd();
    }

    public void onRewardedAdFailedToShow() {
        logDebug("onRewardedAdFailedToShow");
        ProviderManager pm = ProviderManager.getInstance();
        if (pm.hasEventListener())
            pm.getEventListener().onRewardedAdFailedToShow(pm.getCurRewardedPlacementId(), getId());
    }

    public void onRewardedAdTapped() {
        logDebug("onRewardedAdTapped");
    }

    private void setLoaded(boolean isLoaded) {
        // Repeated reports of the same state fire nothing.
        if (m_isLoaded == isLoaded)
            return;

        // Taken before the set changes so placements that become available or lose their last
        // loaded ad can be found. Example: placement R served by q1 only; q1 loads, R enters the
        // set and onRewardedAdReady(R) fires; q1 is consumed, R leaves and
        // onRewardedAdUnavailable(R) fires.
        Set<String> wasAvailable = getAvailablePlacements();
        m_isLoaded = isLoaded;
        if (isLoaded)
            m_loadedProviders.add(this);
        else
            m_loadedProviders.remove(this);
        Set<String> isAvailable = getAvailablePlacements();

        ProviderManager pm = ProviderManager.getInstance();
        // State is still tracked without a listener; missed events are never replayed.
        if (!pm.hasEventListener())
            return;
        for (String placementId : isAvailable) {
            if (!wasAvailable.contains(placementId))
                pm.getEventListener().onRewardedAdReady(placementId);
        }
        for (String placementId : wasAvailable) {
            if (!isAvailable.contains(placementId))
                pm.getEventListener().onRewardedAdUnavailable(placementId);
        }
    }

    /**
     * Union of the placements ProviderManager maps to each loaded provider's id, rebuilt on each
     * call.
     */
    private static Set<String> getAvailablePlacements() {
        Set<String> placements = new HashSet<>();
        for (RewardedAdProvider p : m_loadedProviders)
            placements.addAll(ProviderManager.getInstance().getPlacementsForTypeAndProviderId("rewarded", p.getId()));
        return placements;
    }
}
