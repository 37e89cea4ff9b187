/*
 * The client implements this and registers it with ProviderManager; the interstitial and rewarded
 * providers call the per-placement methods. Ready and unavailable are raised only when a
 * placement's availability changes. Opened, closed and failed-to-show name ProviderManager's
 * current placement and the id of the provider showing the ad.
 */
package com.dorrelio.admanager.provider;

/**
 * The client's view of ProviderManager: ad readiness and results per placement, the cross-promo
 * wall, the app rating prompt, start-up and the mediation and cross-promo servers.
 */
public interface EventListener {
    void onInterstitialReady(String placementId);
    void onInterstitialUnavailable(String placementId);
    void onInterstitialOpened(String placementId, String provider);
    void onInterstitialClosed(String placementId, String provider);
    void onInterstitialFailedToFill(String placementId, boolean hasInternet);
    void onInterstitialFailedToShow(String placementId, String provider);

    void onRewardedAdReady(String placementId);
    void onRewardedAdUnavailable(String placementId);
    void onRewardedAdOpened(String placementId, String provider);
    /**
     * isCompleted is true when the provider reported the reward granted after the last show
     * request.
     */
    void onRewardedAdClosed(String placementId, String provider, boolean isCompleted);
    void onRewardedAdFailedToFill(String placementId, boolean hasInternet);
    void onRewardedAdFailedToShow(String placementId, String provider);

    void onCrossPromoWallReady();
    void onCrossPromoWallUnavailable();
    void onCrossPromoWallOpened();
    void onCrossPromoWallClosed();
    void onCrossPromoWallFailedToShow();

    void onAppRatingAccepted();
    void onAppRatingDeclined();

    void onInitialize();

    void onMediationServerSuccess();
    void onMediationServerError(String error);

    void onCrossPromoServerSuccess();
    void onCrossPromoServerError(String error);
}
