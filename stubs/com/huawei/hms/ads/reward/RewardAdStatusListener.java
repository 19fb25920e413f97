/*
 * Stand-in for Huawei's HMS reward ad status listener.
 */
package com.huawei.hms.ads.reward;

public class RewardAdStatusListener {
    public void onRewardAdOpened() {}

    public void onRewarded(Reward reward) {}

    public void onRewardAdClosed() {}
}
