/*
 * Stand-in for Huawei's HMS ad listener: each callback does nothing unless overridden.
 */
package com.huawei.hms.ads;

public class AdListener {
    public void onAdLoaded() {}

    public void onAdFailed(int errorCode) {}

    public void onAdClosed() {}
}
