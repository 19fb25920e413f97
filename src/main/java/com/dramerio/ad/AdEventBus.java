/*
 * Turns native ad outcomes into events for the game script, each carrying a small JSON payload
 * sent through the Cocos JSB bridge. Every public method funnels into the private five-argument
 * dispatch, which fixes the payload shape. Banner readiness is the exception: it instead computes
 * how much of the screen the banner covers. Nothing is stored between calls, so the methods can be
 * called in any order.
 */
package com.dramerio.ad;

import android.app.Activity;
import android.view.View;

import com.cocos.lib.JsbBridgeWrapper;

import org.json.JSONObject;

/** Dispatches ad events over the native -> script JSB channel. */
public final class AdEventBus {
    public static void dispatchRewardLoaded(String adUnitId) {
        dispatch("bridge_n2s_ad_reward_loaded", adUnitId, false, 0, null);
    }

    public static void dispatchInterstitialLoaded(String adUnitId) {
        dispatch("bridge_n2s_ad_interstitial_loaded", adUnitId);
    }

    public static void dispatchSplashFailed(String adUnitId, String code) {
        dispatchFailed("bridge_n2s_ad_splash_failed", adUnitId, code);
    }

    public static void dispatchSplashClosed(String adUnitId) {
        dispatch("bridge_n2s_ad_splash_closed", adUnitId);
    }

    public static void dispatchInterstitialFailed(String adUnitId, String code) {
        dispatchFailed("bridge_n2s_ad_interstitial_failed", adUnitId, code);
    }

    public static void dispatchInterstitialClosed(String adUnitId) {
        dispatch("bridge_n2s_ad_interstitial_closed", adUnitId);
    }

    public static void dispatchBannerReady(String adUnitId, Activity activity, int contentInsetPx) {
        // The inset is reported as a fraction of the activity's content view, so a content view
        // that is missing or not yet laid out (height 0) cannot give a ratio.
        View content = activity.findViewById(android.R.id.content);
        int contentHeight = content == null ? 0 : content.getHeight();
        // Either size being zero becomes a banner failure instead of a ratio of 0 or a meaningless
        // ratio.
        if (contentHeight <= 0 || contentInsetPx <= 0) {
            dispatchBannerFailed(adUnitId, "invalid-banner-size");
            return;
        }
        try {
            JSONObject payload = new JSONObject();
            payload.put("adUnitId", adUnitId);
            // Example: a 150 px banner in 2000 px of content gives insetRatio 0.075.
            payload.put("insetRatio", (double) contentInsetPx / contentHeight);
            JsbBridgeWrapper.getInstance()
                .dispatchEventToScript("bridge_n2s_ad_banner_ready", payload.toString());
        } catch (Exception error) {
            dispatchBannerFailed(adUnitId, "banner-ready-dispatch-failed");
        }
    }

    public static void dispatchBannerFailed(String adUnitId, String code) {
        dispatchFailed("bridge_n2s_ad_banner_failed", adUnitId, code);
    }

    public static void dispatchRewardFailed(String adUnitId, String code) {
        dispatch("bridge_n2s_ad_reward_failed", adUnitId, false, 0, code);
    }

    public static void dispatchRewardClosed(String adUnitId, boolean rewarded, int amount) {
        dispatch("bridge_n2s_ad_reward_closed", adUnitId, rewarded, amount, null);
    }

    public static void dispatchFailed(String event, String adUnitId, String code) {
        dispatch(event, adUnitId, false, 0, code);
    }

    public static void dispatch(String event, String adUnitId) {
        dispatch(event, adUnitId, false, 0, null);
    }

    /**
     * The payload always has adUnitId (null becomes "") and isEnded, plus amount only when it is
     * positive and error only when a code is given. For example, reward closed with rewarded true
     * and amount 10 gives {"adUnitId":"x","isEnded":true,"amount":10}. isEnded carries the
     * rewarded flag and is false for every other event.
     */
    private static void dispatch(String event, String adUnitId, boolean isEnded, int amount, String code) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("adUnitId", adUnitId == null ? "" : adUnitId);
            payload.put("isEnded", isEnded);
            if (amount > 0) payload.put("amount", amount);
            if (code != null) payload.put("error", code);
            JsbBridgeWrapper.getInstance().dispatchEventToScript(event, payload.toString());
        } catch (Exception error) {
            // If building the JSON throws, the script still gets the event, but its data is the
            // bare ad unit id instead of an object.
            JsbBridgeWrapper.getInstance().dispatchEventToScript(event, adUnitId == null ? "" : adUnitId);
        }
    }

    private AdEventBus() {}
}
