/*
 * Drives BannerHost without any ad SDK. begin gives a Request for a key and position, attach puts
 * an ad view in its container and setRelease names what frees the ad; ready, fail or the host's
 * hide then end it. Only the request begun last is current, and calls on an older one show
 * nothing.
 */
package com.dramerio.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.dramerio.GameScript;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BannerHostTest {
    @Rule public final GameScript script = new GameScript();

    private final BannerHost host = new BannerHost();
    /**
     * Counts release calls, so the tests can tell whether the ad was freed once, never or twice.
     */
    private final AtomicInteger released = new AtomicInteger();

    private View adView(int height) {
        View view = new View(script.activity);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        return view;
    }

    @Test
    public void readyReportsTheStripHeightAndHideReleasesOnce() {
        BannerHost.Request request = host.begin(script.activity, "b", BannerPosition.BOTTOM);
        request.attach(adView(60));
        request.setRelease(released::incrementAndGet);
        request.ready();
        View content = script.activity.findViewById(android.R.id.content);
        // insetRatio is the strip height over the content height: 600 px of content would give 60
        // / 600 = 0.1.
        assertEquals(List.of("bridge_n2s_ad_banner_ready {\"adUnitId\":\"b\",\"insetRatio\":"
            + 60.0 / content.getHeight() + "}"), script.take());

        host.hide("other");
        assertTrue(request.isCurrent());
        host.hide("b");
        // The second hide finds nothing to remove, so release stays at one call and the container
        // is already detached.
        host.hide("b");
        assertNull(request.container.getParent());
        assertEquals(1, released.get());
    }

    @Test
    public void failHidesAndReportsAndAReplacedRequestDoesNothing() {
        BannerHost.Request first = host.begin(script.activity, "a", BannerPosition.TOP);
        BannerHost.Request second = host.begin(script.activity, "b", BannerPosition.TOP);
        assertFalse(first.isCurrent());
        first.attach(adView(60));
        first.ready();
        first.fail("late");
        // Setting release on a request that is no longer current calls it at once, so the ad is
        // freed even though it is never shown.
        first.setRelease(released::incrementAndGet);
        assertEquals(1, released.get());
        assertEquals(0, first.container.getChildCount());

        second.setRelease(released::incrementAndGet);
        // fail on the current request reports the reason, detaches the container and frees the ad,
        // which makes the count two.
        second.fail("load-failed");
        assertEquals(List.of("bridge_n2s_ad_banner_failed {\"adUnitId\":\"b\",\"isEnded\":false,\"error\":\"load-failed\"}"), script.take());
        assertNull(second.container.getParent());
        assertEquals(2, released.get());
    }
}
