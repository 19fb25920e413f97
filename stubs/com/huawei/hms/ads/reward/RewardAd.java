/*
 * Stand-in for Huawei's HMS reward ad: a load answers later through the listener, and a shown ad
 * opens, rewards and closes.
 */
package com.huawei.hms.ads.reward;

import android.app.Activity;
import android.content.Context;

import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.HwAds;

public class RewardAd {
    private final String adId;

    public RewardAd(Context context, String adId) {
        this.adId = adId;
    }

    public void loadAd(AdParam param, RewardAdLoadListener listener) {
        HwAds.answerLoad(adId, () -> listener.onRewardedLoaded(), code -> listener.onRewardAdFailedToLoad(code));
    }

    public void show(Activity activity, RewardAdStatusListener listener) {
        HwAds.post(() -> {
            listener.onRewardAdOpened();
            listener.onRewarded(new Reward());
            listener.onRewardAdClosed();
        });
    }
}
