/*
 * Stand-in for Huawei's HMS interstitial ad: a load answers later through the listener, and a
 * shown ad closes. An ad shows once; showing it again does nothing.
 */
package com.huawei.hms.ads;

import android.app.Activity;
import android.content.Context;

public class InterstitialAd {
    private String adId;
    private AdListener listener = new AdListener();
    private boolean shown;

    public InterstitialAd(Context context) {}

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener == null ? new AdListener() : listener;
    }

    public void loadAd(AdParam param) {
        HwAds.answerLoad(adId, () -> listener.onAdLoaded(), code -> listener.onAdFailed(code));
    }

    public void show(Activity activity) {
        if (shown) return;
        shown = true;
        HwAds.post(() -> listener.onAdClosed());
    }
}
