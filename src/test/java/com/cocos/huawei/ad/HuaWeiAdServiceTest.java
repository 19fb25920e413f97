/*
 * Drives the Huawei ad provider as the game script would: each test takes it from
 * AdProviderRegistry, where AppActivity's launch put it, calls it, and compares the bridge events
 * GameScript heard. Position IDs come from the manifest's huawei_ad_pos_map, so a key missing from
 * that map, such as "unmapped" or "", has no ID. Ad calls fail until "bridge_init" has been sent,
 * so most tests send it first.
 */
package com.cocos.huawei.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dramerio.GameScript;
import com.dramerio.ad.AdProvider;
import com.dramerio.ad.AdProviderRegistry;
import com.dramerio.ad.AdType;
import com.dramerio.ad.BannerPosition;
import com.dramerio.ad.Region;
import com.huawei.hms.ads.banner.BannerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HuaWeiAdServiceTest {
    @Rule public final GameScript script = new GameScript();

    /**
     * Gets whatever the registry ranks highest for a domestic reward; the tests rely on that being
     * the Huawei service, whose name AppActivityTest checks.
     */
    private AdProvider huawei() {
        return AdProviderRegistry.providerFor(AdType.REWARD, Region.DOMESTIC);
    }

    @Test
    public void adCallsFailUntilTheScriptSendsInitAndTheSdkStartsOnce() {
        huawei().preloadReward("reward");
        huawei().preloadInterstitial("interstitial");
        huawei().showBanner("banner", BannerPosition.BOTTOM);
        // Before init every request fails at once; reward and interstitial give the text "HuaWei
        // ad SDK not inited", while the banner gives the code "sdk-not-initialized".
        assertEquals(List.of(
            "bridge_n2s_ad_reward_failed {\"adUnitId\":\"reward\",\"isEnded\":false,\"error\":\"HuaWei ad SDK not inited\"}",
            "bridge_n2s_ad_interstitial_failed {\"adUnitId\":\"interstitial\",\"isEnded\":false,\"error\":\"HuaWei ad SDK not inited\"}",
            "bridge_n2s_ad_banner_failed {\"adUnitId\":\"banner\",\"isEnded\":false,\"error\":\"sdk-not-initialized\"}"
        ), script.take());

        script.send("bridge_init", "");
        script.send("bridge_init", "");
        // Counts the start message logged under the HuaWeiAdService tag, proving that the second
        // "bridge_init" did not start the SDK again.
        long starts = ShadowLog.getLogsForTag("HuaWeiAdService").stream()
            .filter(log -> log.msg.equals("HuaWei ad SDK inited")).count();
        assertEquals(1, starts);
        huawei().preloadReward("reward");
        assertEquals(List.of("bridge_n2s_ad_reward_loaded {\"adUnitId\":\"reward\",\"isEnded\":false}"), script.take());
    }

    @Test
    public void rewardShowsTheLoadedOrACachedAdAndReportsTheReward() {
        script.send("bridge_init", "");
        // "" maps to no position ID, so the ad has a blank one and fails to load.
        huawei().preloadReward("");
        // A load that fails comes back as a failed event with isEnded false and the error as text,
        // not as a closed event.
        assertEquals(List.of("bridge_n2s_ad_reward_failed {\"adUnitId\":\"\",\"isEnded\":false,\"error\":\"code: 2\"}"), script.take());

        String loaded = "bridge_n2s_ad_reward_loaded {\"adUnitId\":\"reward\",\"isEnded\":false}";
        String rewarded = "bridge_n2s_ad_reward_closed {\"adUnitId\":\"reward\",\"isEnded\":true}";
        // Nothing cached: load, then show; opening the ad loads the next one.
        huawei().showReward("reward");
        // The first loaded is the on-demand load; closed with isEnded true means the reward was
        // earned, and it has no amount field because AdEventBus writes one only when the amount is
        // positive.
        assertEquals(List.of(loaded, rewarded, loaded), script.take());
        // That next one is cached and shown at once.
        huawei().showReward("reward");
        assertEquals(List.of(rewarded, loaded), script.take());

        // cancelReward is AdProvider's default: a closed event with isEnded false and amount 0, so
        // the payload has no amount.
        huawei().cancelReward("reward");
        assertEquals(List.of("bridge_n2s_ad_reward_closed {\"adUnitId\":\"reward\",\"isEnded\":false}"), script.take());
    }

    @Test
    public void interstitialShowsTheCachedOrANewlyLoadedAd() {
        script.send("bridge_init", "");
        huawei().preloadInterstitial("");
        assertEquals(List.of("bridge_n2s_ad_interstitial_failed {\"adUnitId\":\"\",\"isEnded\":false,\"error\":\"code: 2\"}"), script.take());
        String loaded = "bridge_n2s_ad_interstitial_loaded {\"adUnitId\":\"interstitial\",\"isEnded\":false}";
        // An interstitial's closed event has isEnded false even after a full show.
        String closed = "bridge_n2s_ad_interstitial_closed {\"adUnitId\":\"interstitial\",\"isEnded\":false}";
        huawei().preloadInterstitial("interstitial");
        assertEquals(List.of(loaded), script.take());
        huawei().showInterstitial("interstitial");
        assertEquals(List.of(closed), script.take());
        // The cached ad was taken, so this one is loaded and then shown; shown, it is not cached.
        huawei().showInterstitial("interstitial");
        assertEquals(List.of(loaded, closed), script.take());
        huawei().showInterstitial("interstitial");
        assertEquals(List.of(loaded, closed), script.take());
    }

    @Test
    public void bannerIsShownMovedHiddenAndRequestedAgainAfterItsCooldown() {
        script.send("bridge_init", "");
        AdProvider provider = AdProviderRegistry.providerFor(AdType.BANNER, Region.DOMESTIC);
        ViewGroup content = script.activity.findViewById(android.R.id.content);
        provider.showBanner("banner", BannerPosition.TOP);
        BannerView banner = bannerIn(content);
        // The banner view goes straight into the activity's content view, pinned by FrameLayout
        // gravity to the requested edge and centred.
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        // The expected insetRatio is the strip height in pixels, 50 dp rounded, over the content
        // height: at density 2 and 1000 px of content that is 100 / 1000 = 0.1. The same double
        // arithmetic is used so that the printed text matches.
        double ratio = (double) Math.round(50 * script.activity.getResources().getDisplayMetrics().density) / content.getHeight();
        assertEquals(List.of("bridge_n2s_ad_banner_ready {\"adUnitId\":\"banner\",\"insetRatio\":" + ratio + "}"), script.take());

        provider.showBanner("banner", BannerPosition.BOTTOM);
        provider.showBanner("unmapped", BannerPosition.BOTTOM);
        // Showing again with another position moves the existing view instead of adding a second
        // one, and the unmapped key fails without touching it.
        assertSame(banner, bannerIn(content));
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        assertEquals(List.of("bridge_n2s_ad_banner_failed {\"adUnitId\":\"unmapped\",\"isEnded\":false,\"error\":\"huawei-banner-unconfigured\"}"), script.take());

        provider.hideBanner("banner");
        provider.showBanner("banner", BannerPosition.TOP);
        GameScript.idle();
        assertNull(bannerIn(content));
        // The same position ID waits out 40 s from its last request, and not while paused.
        script.controller.pause();
        ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS);
        assertNull(bannerIn(content));
        // On resume the delayed request is made, and a single event reaches the script.
        script.controller.resume();
        GameScript.idle();
        assertNotNull(bannerIn(content));
        assertEquals(1, script.take().size());

        // An empty key still removes the banner that was shown under "banner".
        provider.hideBanner("");
        GameScript.idle();
        assertNull(bannerIn(content));
        provider.showBanner("banner", BannerPosition.TOP);
        // Destroying the activity while a request waits out its cooldown means that, once the 40 s
        // pass, no banner appears and no event is sent.
        script.controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS);
        assertNull(bannerIn(content));
        assertEquals(List.of(), script.take());
    }

    /**
     * The first BannerView among the direct children of content, or null; nested views are not
     * searched.
     */
    private static BannerView bannerIn(ViewGroup content) {
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof BannerView) return (BannerView) child;
        }
        return null;
    }

    @Test
    public void registryOffersHuaweiOnlyForWhatItServesAndSplashFails() {
        AdProvider provider = huawei();
        assertSame(provider, AdProviderRegistry.providerFor(AdType.INTERSTITIAL, Region.DOMESTIC));
        assertSame(provider, AdProviderRegistry.providerFor(AdType.BANNER, Region.DOMESTIC));
        assertNull(AdProviderRegistry.providerFor(AdType.REWARD, Region.OVERSEAS));
        assertNull(AdProviderRegistry.providerFor(AdType.SPLASH, Region.DOMESTIC));

        // A lower priority provider does not win.
        AdProviderRegistry.register(new HuaWeiAdService() {
            @Override public String getName() { return "channel-lower"; }
            @Override public int priorityFor(AdType type, Region region) { return 100; }
        });
        assertSame(provider, huawei());

        // Recreated without a "banner" position ID, the provider replaces the old one and no
        // longer offers banners.
        PackageManager manager = script.activity.getPackageManager();
        // Rewrites the manifest meta that a new service reads on init, leaving only a reward
        // position ID.
        shadowOf(manager).getInternalMutablePackageInfo(script.activity.getPackageName())
            .applicationInfo.metaData.putString("huawei_ad_pos_map", "{\"reward\":\"r1\"}");
        HuaWeiAdService recreated = new HuaWeiAdService();
        recreated.init(script.activity);
        // Registering under the same name replaced the launch's provider, so the registry now
        // returns the new object.
        assertSame(recreated, huawei());
        assertNull(AdProviderRegistry.providerFor(AdType.BANNER, Region.DOMESTIC));
        // No activity owns this service, so no lifecycle destroys it; the test does so itself to
        // stop it listening.
        recreated.onDestroy();

        // The registry offers no splash provider, yet a direct showSplash call still answers the
        // script, with failed and "not-supported".
        provider.showSplash("splash");
        assertEquals(List.of("bridge_n2s_ad_splash_failed {\"adUnitId\":\"splash\",\"isEnded\":false,\"error\":\"not-supported\"}"), script.take());
    }
}
