/*
 * Connects Huawei's HMS ad SDK to the app's shared ad layer. On init it reads a key-to-position-ID
 * map from manifest meta-data and registers with the provider registry, but starts the SDK only
 * when the script side fires the init event. Reward and interstitial each keep one cached loaded
 * ad; a show call either uses that cache or loads and then shows, and every result is reported
 * through AdEventBus. Banners are built per caller key on the UI thread and tracked in
 * bannerViews. A static timestamp map makes one position ID wait at least 40 seconds between
 * requests, and requests that are waiting sit in pendingBanners. Activity lifecycle calls pause,
 * resume or tear down both the live banners and the waiting requests.
 */
package com.cocos.huawei.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cocos.lib.JsbBridgeWrapper;
import com.cocos.service.SDKWrapper;
import com.huawei.hms.ads.AdListener;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.BannerAdSize;
import com.huawei.hms.ads.HwAds;
import com.huawei.hms.ads.InterstitialAd;
import com.huawei.hms.ads.banner.BannerView;
import com.huawei.hms.ads.reward.Reward;
import com.huawei.hms.ads.reward.RewardAd;
import com.huawei.hms.ads.reward.RewardAdLoadListener;
import com.huawei.hms.ads.reward.RewardAdStatusListener;
import com.dramerio.ad.AdEventBus;
import com.dramerio.ad.AdProvider;
import com.dramerio.ad.AdProviderRegistry;
import com.dramerio.ad.AdType;
import com.dramerio.ad.BannerPosition;
import com.dramerio.ad.Region;
import com.dramerio.common.PackageUtils;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 华为广告 {@link AdProvider} 实现 + {@link SDKWrapper.SDKInterface} 生命周期适配器.
 *
 * <p>支持广告位：激励视频（Reward）、插屏（Interstitial）、横幅（Banner，需在 posMap 中配置 banner）.
 * 本插件不提供开屏广告，{@link #showSplash(String)} 直接通知失败.
 *
 * <p>初始化流程：
 * <ol>
 *   <li>{@link #init(Context)} 时读取广告位映射，设置 {@code bridge_init} 脚本事件监听器并注册到 {@link AdProviderRegistry}；</li>
 *   <li>收到 {@code bridge_init} 事件后再调用 {@link HwAds#init(Context)}.</li>
 * </ol>
 *
 * <p>使用时需要在 AndroidManifest.xml 添加以下配置:
 * <pre>{@code
 * <meta-data android:name="huawei_ad_pos_map" android:value='{"reward":"...","interstitial":"...","banner":"..."}' />
 * }</pre>
 */
public class HuaWeiAdService implements SDKWrapper.SDKInterface, AdProvider {
    private static final String META_POS_MAP = "huawei_ad_pos_map";
    private static final String TAG = "HuaWeiAdService";
    private static final String INIT_EVENT = "bridge_init";
    /**
     * Minimum gap between two banner requests for the same position ID. A request made 15000 ms
     * after the previous one is delayed by the remaining 25000 ms.
     */
    private static final long BANNER_REQUEST_INTERVAL_MS = 40000L;
    /**
     * Static, so the cooldown is shared by every instance of this class. It is keyed by the
     * trimmed position ID rather than the caller key and is written only in loadBanner.
     */
    private static final Map<String, Long> lastBannerRequests = new HashMap<>();
    /**
     * Holds at most one ready interstitial. It is cleared when a load starts and when
     * showInterstitial takes it.
     */
    private InterstitialAd interstitialAd;
    /**
     * One live banner per caller key. Listener callbacks compare their own banner with this entry,
     * so events from a banner that was replaced or removed are ignored.
     */
    private final Map<String, BannerView> bannerViews = new HashMap<>();
    /**
     * Holds the runnable waiting out the cooldown for each key. A runnable that is no longer the
     * stored one for its key does nothing when it fires.
     */
    private final Map<String, Runnable> pendingBanners = new HashMap<>();
    private final Handler bannerHandler = new Handler(Looper.getMainLooper());
    /**
     * While true, waiting runnables return without rescheduling and stay in pendingBanners;
     * onResume posts them again.
     */
    private boolean bannersPaused;
    /**
     * Set by onDestroy and cleared again by init, so the instance can be reused after a destroy.
     */
    private boolean bannersDestroyed;
    /**
     * Volatile so the write in initSdk is visible to ad calls made on other threads.
     */
    private volatile boolean sdkInited = false;
    private RewardAd rewardAd = null;
    private Context mAppContext;
    /**
     * Filled once by loadPosIdMap; entries whose value is empty are never stored.
     */
    private final Map<String, String> mPosIdMap = new HashMap<>();
    /**
     * Held in a field so the same listener instance can be removed. init removes it before adding
     * it, so calling init twice leaves a single registration.
     */
    private final JsbBridgeWrapper.OnScriptEventListener mInitEventListener = (eventName) -> {
        Log.i(TAG, "HuaWei ad received bridge_init, start SDK init");
        initSdk();
    };

    /**
     * Any position other than TOP, including null, anchors the banner to the bottom; both cases
     * are centred horizontally.
     */
    private FrameLayout.LayoutParams bannerLayout(BannerPosition bannerPosition) {
        return new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                (bannerPosition == BannerPosition.TOP ? Gravity.TOP : Gravity.BOTTOM)
                        | Gravity.CENTER_HORIZONTAL);
    }

    private void cancelPendingBanner(String key) {
        Runnable pending = this.pendingBanners.remove(key);
        if (pending != null) {
            this.bannerHandler.removeCallbacks(pending);
        }
    }

    private void cancelPendingBanners() {
        for (Runnable pending : this.pendingBanners.values()) {
            this.bannerHandler.removeCallbacks(pending);
        }
        this.pendingBanners.clear();
    }

    /**
     * Clears the listener first so the SDK cannot call back into this class for a banner being
     * torn down. The view is then detached from its parent and destroyed.
     */
    private void destroyBanner(BannerView banner) {
        banner.setAdListener(null);
        if (banner.getParent() instanceof ViewGroup) {
            ((ViewGroup) banner.getParent()).removeView(banner);
        }
        banner.destroy();
    }

    /**
     * Idempotent: only the first bridge_init starts the SDK. The flag is never cleared, not even
     * by onDestroy.
     */
    private void initSdk() {
        if (sdkInited) {
            Log.i(TAG, "HuaWei ad SDK already inited, skip");
            return;
        }

        Activity activity = SDKWrapper.shared().getActivity();
        HwAds.init(activity);
        sdkInited = true;
        Log.i(TAG, "HuaWei ad SDK inited");
    }

    /**
     * The banner is put in bannerViews before loading so the listener's identity checks pass. The
     * request time is stamped just before loadAd, so the cooldown counts from the request, not
     * from its result.
     */
    private void loadBanner(Activity activity, String key, String adUnitId, BannerPosition position) {
        BannerView banner = new BannerView(activity);
        banner.setAdId(adUnitId);
        banner.setBannerAdSize(BannerAdSize.BANNER_SIZE_320_50);
        banner.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // A closed banner is removed and reported as a failure, which tells the caller the
                // banner is gone.
                if (bannerViews.get(key) == banner) {
                    removeBanner(key);
                    AdEventBus.dispatchBannerFailed(key, "banner-closed");
                }
            }

            @Override
            public void onAdFailed(int errorCode) {
                if (bannerViews.get(key) != banner) {
                    return;
                }
                removeBanner(key);
                Log.w(TAG, "Huawei Banner load failed: " + errorCode);
                AdEventBus.dispatchBannerFailed(key, "huawei-banner-load-failed: " + errorCode);
            }

            @Override
            public void onAdLoaded() {
                if (bannerViews.get(key) != banner) {
                    return;
                }
                // Height follows the fixed 320x50 size. At density 2.75 this is 50 × 2.75 = 137.5,
                // rounded to 138 px.
                int heightPx = Math.round(50 * activity.getResources().getDisplayMetrics().density);
                AdEventBus.dispatchBannerReady(key, activity, heightPx);
            }
        });
        this.bannerViews.put(key, banner);
        activity.addContentView(banner, bannerLayout(position));
        lastBannerRequests.put(adUnitId, SystemClock.elapsedRealtime());
        banner.loadAd(new AdParam.Builder().build());
    }

    /**
     * With showOnLoad true, the ad is shown as soon as it loads; this is the path
     * showInterstitial takes when nothing is cached.
     */
    private void loadInterstitialAd(String key, boolean showOnLoad) {
        if (!sdkInited) {
            AdEventBus.dispatchInterstitialFailed(key, "HuaWei ad SDK not inited");
            return;
        }

        // Dropping the cache before loading means a failed load leaves nothing cached. A later
        // preload or show will then request again.
        interstitialAd = null;
        InterstitialAd ad = new InterstitialAd(SDKWrapper.shared().getActivity());
        ad.setAdId(resolvePosId(key));
        AdParam.Builder builder = new AdParam.Builder();
        // 设置超时时间，超过该时间则认为超时
        builder.setTMax(500);
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.i(TAG, "Preload interstitial ad success");
                // The new ad is cached only when it is not shown right away, as a shown ad is spent.
                if(!showOnLoad)interstitialAd = ad;
                AdEventBus.dispatchInterstitialLoaded(key);
                if(showOnLoad)ad.show(SDKWrapper.shared().getActivity());
            }
            @Override
            public void onAdClosed() {
                Log.i(TAG, "Interstitial ad closed");
                AdEventBus.dispatchInterstitialClosed(key);
            }
            @Override
            public void onAdFailed(int errorCode) {
                Log.i(TAG, "Preload interstitial ad failed: " + errorCode);
                AdEventBus.dispatchInterstitialFailed(key, "code: " + errorCode);
            }
        });
        ad.loadAd(builder.build());
    }

    /**
     * Parses a flat JSON object of key to position ID; non-string values are turned into strings
     * by optString. If parsing fails, the map stays empty and every key resolves to itself.
     */
    private void loadPosIdMap() {
        String mapJson = PackageUtils.getManifestMeta(META_POS_MAP);
        // Without the meta-data, reward and interstitial use the caller key as the position ID.
        // Banners fail as unconfigured.
        if (mapJson == null || mapJson.isEmpty()) {
            Log.w(TAG, "No huawei_ad_pos_map meta-data, fallback to raw adUnitId");
            return;
        }
        try {
            JSONObject json = new JSONObject(mapJson);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String posId = json.optString(key, "");
                if (!posId.isEmpty()) {
                    mPosIdMap.put(key, posId);
                }
            }
            Log.i(TAG, "posMap loaded, size=" + mPosIdMap.size() + ", map=" + mPosIdMap);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to parse huawei_ad_pos_map: " + mapJson, t);
        }
    }

    private void loadRewardAd(String key, boolean showOnLoad) {
        if (!sdkInited) {
            AdEventBus.dispatchRewardFailed(key, "HuaWei ad SDK not inited");
            return;
        }

        rewardAd = null;
        // The position ID is fixed when the RewardAd is built, so each load is tied to the key it
        // was called with.
        RewardAd ad = new RewardAd(SDKWrapper.shared().getActivity(), resolvePosId(key));
        ad.loadAd(new AdParam.Builder().build(), new RewardAdLoadListener() {
            @Override
            public void onRewardedLoaded() {
                Log.i(TAG, "Preload rewarded ad success.");
                rewardAd = ad;
                AdEventBus.dispatchRewardLoaded(key);
                // When showOnLoad is true, the freshly loaded ad goes straight to showRewardAd.
                if(showOnLoad)showRewardAd(ad, key);
            }

            @Override
            public void onRewardAdFailedToLoad(int errorCode) {
                Log.i(TAG, "Preload rewarded ad failed: " + errorCode);
                AdEventBus.dispatchRewardFailed(key, "code: " + errorCode);
            }
        });
    }

    private void removeBanner(String key) {
        BannerView banner = this.bannerViews.remove(key);
        if (banner != null) {
            destroyBanner(banner);
        }
    }

    /**
     * A null or empty key hides everything: it cancels all waiting requests and destroys every
     * banner. Otherwise only that key is affected. The work runs on the UI thread because it
     * changes views.
     */
    @Override
    public void hideBanner(String key) {
        Activity activity = SDKWrapper.shared().getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (key == null || key.isEmpty()) {
                cancelPendingBanners();
                for (BannerView b : bannerViews.values()) {
                    destroyBanner(b);
                }
                bannerViews.clear();
                return;
            }
            cancelPendingBanner(key);
            removeBanner(key);
        });
    }

    /**
     * Resets the banner flags so a destroyed instance can be set up again. The SDK itself still
     * waits for bridge_init.
     */
    @Override
    public void init(Context appContext) {
        this.bannersDestroyed = false;
        this.bannersPaused = false;
        this.mAppContext = appContext.getApplicationContext();
        loadPosIdMap();
        JsbBridgeWrapper.getInstance().removeScriptEventListener(INIT_EVENT, this.mInitEventListener);
        JsbBridgeWrapper.getInstance().addScriptEventListener(INIT_EVENT, this.mInitEventListener);
        AdProviderRegistry.register(this);
        Log.i(TAG, "HuaWeiAdService registered (SDK init deferred until bridge_init)");
    }

    /**
     * Removing the listener means a later bridge_init cannot start the SDK through this instance.
     * Both caches are dropped and all banners are destroyed.
     */
    @Override
    public void onDestroy() {
        this.bannersDestroyed = true;
        cancelPendingBanners();
        JsbBridgeWrapper.getInstance().removeScriptEventListener(INIT_EVENT, this.mInitEventListener);
        rewardAd = null;
        interstitialAd = null;
        for (BannerView banner : bannerViews.values()) {
            destroyBanner(banner);
        }
        bannerViews.clear();
    }

    @Override
    public void onPause() {
        this.bannersPaused = true;
        for (BannerView b : bannerViews.values()) {
            b.pause();
        }
    }

    @Override
    public void onResume() {
        this.bannersPaused = false;
        // Each runnable is unscheduled before being posted so it never has two scheduled copies.
        // When it runs it works out its remaining cooldown again.
        for (Runnable pending : this.pendingBanners.values()) {
            this.bannerHandler.removeCallbacks(pending);
            this.bannerHandler.post(pending);
        }
        for (BannerView b : bannerViews.values()) {
            b.resume();
        }
    }

    @Override
    public void preloadInterstitial(String key) {
        // A cached ad answers at once with a loaded event for this key, even if it was loaded for
        // a different key.
        if (interstitialAd != null) {
            AdEventBus.dispatchInterstitialLoaded(key);
            return;
        }
        loadInterstitialAd(key , false);
    }

    @Override
    public void preloadReward(String key) {
        if (rewardAd != null) {
            AdEventBus.dispatchRewardLoaded(key);
            return;
        }
        loadRewardAd(key, false);
    }

    @Override
    public int priorityFor(AdType type, Region region) {
        if (region != Region.DOMESTIC) {
            return 0;
        }
        if (!supportedTypes().contains(type)) {
            return 0;
        }
        return 200;
    }

    @Override
    public void showBanner(String key, BannerPosition position) {
        // Unlike resolvePosId, banners never fall back to the raw key. The key must map to a
        // non-blank position ID.
        if (!sdkInited) {
            AdEventBus.dispatchBannerFailed(key, "sdk-not-initialized");
            return;
        }
        Activity activity = SDKWrapper.shared().getActivity();
        if (activity == null) {
            AdEventBus.dispatchBannerFailed(key, "activity-unavailable");
            return;
        }
        activity.runOnUiThread(() -> {
            if (bannersDestroyed || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            String target = mPosIdMap.get(key);
            if (target == null || target.trim().isEmpty()) {
                AdEventBus.dispatchBannerFailed(key, "huawei-banner-unconfigured");
                return;
            }

            BannerView existing = bannerViews.get(key);
            if (existing != null) {
                // 横幅已存在，仅更新位置
                existing.setLayoutParams(bannerLayout(position));
                return;
            }

            // Keeps at most one waiting runnable per key; an older one stops at its identity
            // check.
            cancelPendingBanner(key);

            // 隐藏广告会立即销毁实例，再次展示则按同一 Position ID 的剩余冷却时间延迟创建，
            // 使同一个 Position ID 的请求全局串行化。
            final String adUnitId = target.trim();
            Runnable pending = new Runnable() {
                @Override
                public void run() {
                    // A stale or paused runnable returns without removing its entry. This lets
                    // onResume post it again.
                    if (pendingBanners.get(key) != this || bannersPaused) {
                        return;
                    }
                    if (bannersDestroyed || activity.isFinishing() || activity.isDestroyed()) {
                        pendingBanners.remove(key);
                        return;
                    }
                    // For example, if the last request was 10000 ms ago, remaining is 30000 and
                    // the runnable reposts itself with that delay. With no earlier request, it
                    // loads at once.
                    Long lastRequestAt = lastBannerRequests.get(adUnitId);
                    if (lastRequestAt != null) {
                        long elapsed = SystemClock.elapsedRealtime() - lastRequestAt;
                        long remaining = BANNER_REQUEST_INTERVAL_MS - elapsed;
                        if (remaining > 0) {
                            bannerHandler.postDelayed(this, remaining);
                            return;
                        }
                    }
                    pendingBanners.remove(key);
                    loadBanner(activity, key, adUnitId, position);
                }
            };
            pendingBanners.put(key, pending);
            // Runs immediately on the UI thread. If no cooldown applies, the banner is created
            // within this same task.
            pending.run();
        });
    }

    @Override
    public void showInterstitial(String key) {
        // The cached ad is taken and cleared before it is shown, so a second call loads a new one.
        if (interstitialAd != null) {
            InterstitialAd ad = interstitialAd;
            interstitialAd = null;
            ad.show(SDKWrapper.shared().getActivity());
            return;
        }
        loadInterstitialAd(key ,true);
    }


    @Override
    public void showReward(String key) {
        // The cached reward ad is not cleared here. Opening it starts a fresh load, which replaces
        // the cache.
        if (rewardAd != null) {
            showRewardAd(rewardAd, key);
            return;
        }
        loadRewardAd(key, true);
    }

    @Override
    public void showSplash(String key) {
        // 华为广告插件不支持开屏广告
        Log.w(TAG, "HuaWei ad plugin does not support splash ad");
        AdEventBus.dispatchSplashFailed(key, "not-supported");
    }

    @Override
    public Set<AdType> supportedTypes() {
        // EnumSet gives a mutable set. BANNER is included only for the literal "banner" entry,
        // while showBanner looks up the caller's own key.
        Set<AdType> set = EnumSet.of(AdType.REWARD, AdType.INTERSTITIAL);
        String bannerPosId = mPosIdMap.get("banner");
        if (bannerPosId != null && !bannerPosId.trim().isEmpty()) {
            set.add(AdType.BANNER);
        }
        return set;
    }

    /**
     * 按 key 从 posMap 取广告位 ID；缺失时回退到 key 字面值.
     */
    private String resolvePosId(String key) {
        // The ID is used untrimmed here, unlike the banner path, which trims it.
        String id = mPosIdMap.get(key);
        return id != null ? id : key;
    }

    private void showRewardAd(RewardAd ad, String key) {
        ad.show(SDKWrapper.shared().getActivity(),
                new RewardAdStatusListener() {
                    // Tracked per show: onRewarded sets it, and onRewardAdClosed reports it with a
                    // fixed 0 as the last argument.
                    private boolean rewarded = false;
                    @Override
                    public void onRewardAdClosed() {
                        Log.i(TAG, "Reward ad closed");
                        AdEventBus.dispatchRewardClosed(key, rewarded, 0);
                    }
                    @Override
                    public void onRewardAdOpened() {
                        Log.i(TAG, "Reward ad opened");
                        // Starts the next load as soon as the ad opens, so a later showReward can
                        // find a cached ad.
                        loadRewardAd(key, false);
                    }
                    @Override
                    public void onRewarded(Reward reward) {
                        Log.i(TAG, "Reward ad rewarded: " + reward);
                        rewarded = true;
                    }
                });
    }

    // ==================== SDKWrapper lifecycle pass-through ====================

    @Override
    public void cancelReward(String key) {
        // Relies on the AdProvider default; the cached reward ad is left as it is.
        AdProvider.super.cancelReward(key);
    }

    @Override
    public String getName() {
        // Fixed identifier this provider reports as its name.
        return "channel-huawei";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SDKWrapper.SDKInterface.super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        SDKWrapper.SDKInterface.super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        SDKWrapper.SDKInterface.super.onConfigurationChanged(configuration);
    }

    @Override
    public void onLowMemory() {
        SDKWrapper.SDKInterface.super.onLowMemory();
    }

    @Override
    public void onNewIntent(Intent intent) {
        SDKWrapper.SDKInterface.super.onNewIntent(intent);
    }

    @Override
    public void onRestart() {
        SDKWrapper.SDKInterface.super.onRestart();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        SDKWrapper.SDKInterface.super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        SDKWrapper.SDKInterface.super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        SDKWrapper.SDKInterface.super.onStart();
    }

    @Override
    public void onStop() {
        SDKWrapper.SDKInterface.super.onStop();
    }

    @Override
    public boolean supportsRegion(Region region) {
        // Only the domestic region is served, which matches the check in priorityFor.
        return region == Region.DOMESTIC;
    }
}
