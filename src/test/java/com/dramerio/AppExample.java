/*
 * Runs four steps in order, each printing what it did and then every event the script heard during
 * it. The reward is shown after init, so the SDK has started, and back is pressed after the script
 * has declared itself ready.
 */
package com.dramerio;

import com.dramerio.ad.AdProvider;
import com.dramerio.ad.AdProviderRegistry;
import com.dramerio.ad.AdType;
import com.dramerio.ad.Region;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start: launches the game and plays a few steps of its script. */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    @Rule public final GameScript script = new GameScript();

    @Test
    public void run() {
        step("script sends bridge_init", () -> script.send("bridge_init", ""));
        AdProvider provider = AdProviderRegistry.providerFor(AdType.REWARD, Region.DOMESTIC);
        step("script shows a reward through " + provider.getName(), () -> {
            provider.showReward("reward");
            // Unlike send, these calls are not followed by an idle, so the step runs the looper
            // itself before printing.
            GameScript.idle();
        });
        step("script sends bridge_android_back_ready true", () -> script.send("bridge_android_back_ready", "true"));
        step("player presses back", () -> {
            script.activity.onBackPressed();
            GameScript.idle();
        });
    }

    private void step(String what, Runnable action) {
        System.out.println("> " + what);
        action.run();
        for (String event : script.heard) System.out.println("  script heard: " + event);
        // Clearing after printing keeps each step's list to its own events.
        script.heard.clear();
    }
}
