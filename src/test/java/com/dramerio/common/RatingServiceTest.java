/*
 * Sends the script's rating requests and checks both the store intent that was launched and the
 * reply, success or failed with an ok flag.
 */
package com.dramerio.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dramerio.GameScript;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RatingServiceTest {
    @Rule public final GameScript script = new GameScript();

    private String started() {
        Intent intent = shadowOf(script.activity).getNextStartedActivity();
        return intent.getPackage() + " " + intent.getData();
    }

    @Test
    public void openStoreAnswersWhetherTheStoreLaunched() {
        script.send("bridge_s2n_rate_open_store", "{\"appId\":\"100\"}");
        // appId 100 becomes Huawei's app link with C prefixed, as an unpinned intent.
        assertEquals("null market://com.huawei.appmarket.applink?appId=C100", started());
        // Huawei's link needs the appId.
        script.send("bridge_s2n_rate_open_store", "{}");
        // A failed launch also shows a toast to the player.
        assertEquals("跳转失败", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("bridge_n2s_rate_success {\"ok\":true}", "bridge_n2s_rate_failed {\"ok\":false}"), script.take());
    }

    @Test
    public void requestReviewWithoutTheInAppClassGoesToGooglePlayReviews() {
        script.send("bridge_s2n_rate_request_review", "{\"google\":1}");
        // With the in-app review class absent, {"google":1} opens Google Play's reviews page for
        // the game, pinned to com.android.vending.
        assertEquals("com.android.vending market://details?id=com.dramerio.game.huawei&showAllReviews=true", started());
        assertEquals(List.of("bridge_n2s_rate_success {\"ok\":true}"), script.take());
    }
}
