/*
 * Stand-in for Huawei's HMS ads SDK entry point; the ad network itself is not rebuilt. Until init
 * has run, every ad of this stand-in fails to load.
 */
package com.huawei.hms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.function.IntConsumer;

public final class HwAds {
    /** Load error: the SDK was not started with init. */
    static final int ERROR_NOT_INITIALIZED = 1;
    /** Load error: the ad has no position ID. */
    static final int ERROR_NO_AD_ID = 2;

    private static volatile boolean inited;
    private static final Handler main = new Handler(Looper.getMainLooper());

    public static void init(Context context) {
        inited = true;
    }

    /** Answers a load later on the main looper: loaded, or failed with the error code. */
    public static void answerLoad(String adId, Runnable loaded, IntConsumer failed) {
        int code = !inited ? ERROR_NOT_INITIALIZED
            : adId == null || adId.trim().isEmpty() ? ERROR_NO_AD_ID
            : 0;
        main.post(() -> {
            if (code == 0) loaded.run();
            else failed.accept(code);
        });
    }

    /** Runs an ad's callbacks later on the main looper, as the SDK does once the ad is shown. */
    public static void post(Runnable callbacks) {
        main.post(callbacks);
    }

    private HwAds() {}
}
