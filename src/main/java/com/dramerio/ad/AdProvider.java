/*
 * One ad network behind the shared ad layer. A provider says which regions and ad types it serves
 * and how strongly it wants each, and reports every result to the script through AdEventBus, keyed
 * by the caller's key.
 */
package com.dramerio.ad;

import java.util.Set;

public interface AdProvider {
    /** Unique per network; the registry keeps one provider per name. */
    String getName();

    boolean supportsRegion(Region region);

    Set<AdType> supportedTypes();

    /** 0 or less means the provider does not want to serve this type in this region. */
    int priorityFor(AdType type, Region region);

    void preloadReward(String key);

    void showReward(String key);

    void preloadInterstitial(String key);

    void showInterstitial(String key);

    void showBanner(String key, BannerPosition position);

    void hideBanner(String key);

    void showSplash(String key);

    /** Tells the script the reward ended without a reward. */
    default void cancelReward(String key) {
        AdEventBus.dispatchRewardClosed(key, false, 0);
    }
}
