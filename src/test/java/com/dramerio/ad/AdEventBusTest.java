/*
 * Calls AdEventBus directly and reads the JSON that the script would receive, with no ad provider
 * involved.
 */
package com.dramerio.ad;

import static org.junit.Assert.assertEquals;

import com.dramerio.GameScript;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdEventBusTest {
    @Rule public final GameScript script = new GameScript();

    @Test
    public void payloadHasAmountOnlyWhenPositiveAndErrorOnlyWithACode() {
        // A null key is sent as an empty adUnitId; amount 10 is written, amount 0 is left out, and
        // only the failed event carries an error.
        AdEventBus.dispatchRewardClosed(null, true, 10);
        AdEventBus.dispatchRewardClosed("x", false, 0);
        AdEventBus.dispatchRewardFailed("x", "code: 2");
        assertEquals(List.of(
            "bridge_n2s_ad_reward_closed {\"adUnitId\":\"\",\"isEnded\":true,\"amount\":10}",
            "bridge_n2s_ad_reward_closed {\"adUnitId\":\"x\",\"isEnded\":false}",
            "bridge_n2s_ad_reward_failed {\"adUnitId\":\"x\",\"isEnded\":false,\"error\":\"code: 2\"}"
        ), script.heard);
    }

    @Test
    public void bannerReadyWithoutASizeIsAFailure() {
        // A banner with a height of 0 is reported as failed with "invalid-banner-size", not as
        // ready with a ratio of 0.
        AdEventBus.dispatchBannerReady("b", script.activity, 0);
        assertEquals(List.of("bridge_n2s_ad_banner_failed {\"adUnitId\":\"b\",\"isEnded\":false,\"error\":\"invalid-banner-size\"}"), script.heard);
    }
}
