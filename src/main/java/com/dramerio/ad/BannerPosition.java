package com.dramerio.ad;

/** Where a banner strip is pinned in the activity's content. */
public enum BannerPosition {
    TOP,
    BOTTOM
}
