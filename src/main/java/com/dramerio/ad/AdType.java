package com.dramerio.ad;

/** The kinds of ad that a provider can serve. */
public enum AdType {
    REWARD,
    INTERSTITIAL,
    BANNER,
    SPLASH
}
