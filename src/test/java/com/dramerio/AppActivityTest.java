/*
 * Checks that launching AppActivity wires up its three services, each seen from the script side:
 * the ad provider in the registry, and the back and rating services answering bridge events.
 */
package com.dramerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dramerio.ad.AdProvider;
import com.dramerio.ad.AdProviderRegistry;
import com.dramerio.ad.AdType;
import com.dramerio.ad.Region;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Rule public final GameScript script = new GameScript();

    @Test
    public void launchInitsTheThreeServices() {
        AdProvider provider = AdProviderRegistry.providerFor(AdType.REWARD, Region.DOMESTIC);
        assertEquals("channel-huawei", provider.getName());
        // BANNER is offered only for the manifest's "banner" position ID.
        assertTrue(provider.supportedTypes().contains(AdType.BANNER));

        script.send("bridge_android_back_ready", "true");
        script.send("bridge_s2n_rate_open_store", "{}");
        // send already ran the looper, so heard is read directly; the rating fails because "{}"
        // carries no appId.
        assertEquals(
            List.of("bridge_android_back_registered null", "bridge_n2s_rate_failed {\"ok\":false}"),
            script.heard);
    }
}
