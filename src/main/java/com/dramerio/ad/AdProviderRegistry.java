/*
 * Holds the ad providers that are in the app and picks one for each ad request. A provider that
 * registers again under the same name, as after the activity is recreated, replaces the old one.
 */
package com.dramerio.ad;

import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AdProviderRegistry {
    private static final Map<String, AdProvider> providers = new LinkedHashMap<>();

    public static synchronized void register(AdProvider provider) {
        providers.put(provider.getName(), provider);
    }

    /**
     * The provider with the highest priority above 0 among those that serve the region and list
     * the type, or null when none does.
     */
    public static synchronized @Nullable AdProvider providerFor(AdType type, Region region) {
        AdProvider best = null;
        int bestPriority = 0;
        for (AdProvider provider : providers.values()) {
            if (!provider.supportsRegion(region) || !provider.supportedTypes().contains(type)) continue;
            int priority = provider.priorityFor(type, region);
            if (priority > bestPriority) {
                best = provider;
                bestPriority = priority;
            }
        }
        return best;
    }

    private AdProviderRegistry() {}
}
