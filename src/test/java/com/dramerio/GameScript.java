package com.dramerio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cocos.lib.JsbBridgeWrapper;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the game script for a test: launches AppActivity, hears every event that native code sends
 * to the script as "event data", and destroys the activity afterwards so that its services stop
 * listening.
 */
public class GameScript extends ExternalResource {
    private static final String[] EVENTS = {
        "bridge_n2s_ad_reward_loaded", "bridge_n2s_ad_reward_failed", "bridge_n2s_ad_reward_closed",
        "bridge_n2s_ad_interstitial_loaded", "bridge_n2s_ad_interstitial_failed",
        "bridge_n2s_ad_interstitial_closed", "bridge_n2s_ad_banner_ready", "bridge_n2s_ad_banner_failed",
        "bridge_n2s_ad_splash_failed", "bridge_n2s_ad_splash_closed", "bridge_android_back_registered",
        "bridge_android_back", "bridge_n2s_rate_success", "bridge_n2s_rate_failed",
    };

    public final List<String> heard = new ArrayList<>();
    public ActivityController<AppActivity> controller;
    public AppActivity activity;

    @Override
    protected void before() {
        for (String event : EVENTS) {
            JsbBridgeWrapper.getInstance().addNativeEventListener(event, data -> heard.add(event + " " + data));
        }
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
    }

    @Override
    protected void after() {
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
    }

    /** Sends an event to native code, then runs what it posted to the main looper. */
    public void send(String event, String data) {
        JsbBridgeWrapper.getInstance().dispatchEventToNative(event, data);
        idle();
    }

    /** Runs what is posted to the main looper, then returns and forgets what the script heard. */
    public List<String> take() {
        idle();
        List<String> taken = new ArrayList<>(heard);
        heard.clear();
        return taken;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
