package com.dramerio.common;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.cocos.service.SDKWrapper;

import org.json.JSONObject;

public class AppStoreUtils {

    // ====== 包名常量 ======
    private static final String PKG_MK_OPPO   = "com.oppo.market";           // 旧版 OPPO 商店
    private static final String PKG_MK_HEYTAP = "com.heytap.market";         // 新版 Heytap/OPPO 商店

    private static final String PKG_MK_VIVO   = "com.bbk.appstore";          // vivo 应用商店

    private static final String PKG_MK_HONOR  = "com.hihonor.appmarket";    // ✅ 荣耀商店包名

    /** ✅ Google Play 包名（官方市场协议） */
    private static final String PKG_MK_GOOGLE_PLAY = "com.android.vending";

    // ====== OPPO 深链 ======
    private static final String COMMENT_DEEPLINK_PREFIX = "oaps://mk/developer/comment?pkg=";

    // ====== 荣耀：comment deeplink 兼容版本（必须 >= 160036301）======
    private static final long HONOR_COMMENT_MIN_VERSION = 160036301L;

    // ====== OPPO 版本门槛 ======
    private static final int SUPPORT_MK_VERSION = 84000;

    /**
     * Returns -1 when the store package is not installed, so every minimum-version check below
     * fails for a missing store.
     */
    private static long getVersionCode(Activity activity, String pkg) {
        long versionCode = -1;
        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo(pkg, PackageManager.GET_META_DATA);
            if (pi != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    versionCode = pi.getLongVersionCode();
                } else {
                    // El device usado no se encuentra en la API  >= 28 => usamos versionCode.
                    versionCode = pi.versionCode;
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {

        }
        return versionCode;
    }


    /**
     * 统一入口：跳转到应用商店评价页/应用详情
     * - 失败时给出 Toast 提示并返回 -1
     */
    public static int goToAppStore(String paramsStr) {
        try {
            // Needs a live activity from SDKWrapper. An exception anywhere in this block ends in
            // the toast and -1.
            final String pkgName = PackageUtils.getPackageName();
            final JSONObject params = parseParams(paramsStr);

            // --- OPPO ---
            if (pkgName.endsWith("nearme.gamecenter")) {
                // This branch returns 1 rather than -1 on failure and never falls back to the
                // generic intent.
                return goToOppoAppStore() ? 0 : 1;
            }

            // --- default (比较通用的） ---
            Uri uri = Uri.parse("market://details?id=" + pkgName);

            // --- Google Play ---
            if (isGoogleReview(params)) {
                // Google review mode keeps the details URI but asks for the review list; further
                // down, it also pins the intent to the Play Store package.
                uri = Uri.parse("market://details?id=" + pkgName + "&showAllReviews=true");
            }
            // --- Huawei ---
            else if (pkgName.endsWith(".huawei")) {
                // getString throws when appId is absent, which ends in the catch block's toast and
                // -1.
                String appId = params.getString("appId");
                uri = Uri.parse("market://com.huawei.appmarket.applink?appId=C" + appId);
            }
            // --- vivo ---
            else if (pkgName.endsWith(".vivo") || "vivo".equals(PackageUtils.getManifestMeta("APP_CHANNEL"))) {
                // vivo 商店：优先尝试评价深链
                if (jumpApp(SDKWrapper.shared().getActivity(), Uri.parse(uri.toString() + "&th_name=need_comment"), PKG_MK_VIVO)) {
                    return 0;
                }
            }
            // --- Honor ---
            else if (pkgName.endsWith(".honor")) {
                Activity activity = SDKWrapper.shared().getActivity();

                // 1) ✅ market://comment（仅当版本足够）
                long honorVersionCode = getVersionCode(activity, PKG_MK_HONOR);
                // An uninstalled store reports -1, so the comment URI is tried only on a store
                // that is present and recent enough. Otherwise the details URI is tried in the
                // same store, before the generic intent.
                if (honorVersionCode >= HONOR_COMMENT_MIN_VERSION) {
                    Uri honorComment = Uri.parse("market://comment?id=" + pkgName);
                    if (jumpApp(activity, honorComment, PKG_MK_HONOR)) {
                        return 0;
                    }
                }

                // 2) ✅ market://details（指定荣耀商店）
                if (jumpApp(activity, uri, PKG_MK_HONOR)) {
                    return 0;
                }
            }

            // Reached by the default case and by any vendor branch whose targeted launch failed.
            // In the failed-vendor case it reuses the plain details URI and drops the extra query
            // that the vendor attempt added.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (isGoogleReview(params)) {
                intent.setPackage(PKG_MK_GOOGLE_PLAY);
            }else {
                // Only .mi builds are pinned to a store package here; all other builds leave the
                // choice of handler to the system.
                if (pkgName.endsWith(".mi")) {
                    intent.setPackage("com.xiaomi.market");
                }
            }

            SDKWrapper.shared().getActivity().startActivity(intent);

            return 0;
        } catch (Exception e) {
            // 给用户一个极简的兜底提示
            Toast.makeText(SDKWrapper.shared().getActivity(), "跳转失败", Toast.LENGTH_SHORT).show();
            return -1;
        }
    }

    private static boolean goToOppoAppStore() {
        // 尝试 OPPO/Heytap 商店评论深链
        String deepLinkUrl = COMMENT_DEEPLINK_PREFIX + PackageUtils.getPackageName();
        Activity activity = SDKWrapper.shared().getActivity();

        // 优先尝试 新版 Heytap 包名
        long versionCode = getVersionCode(activity, PKG_MK_HEYTAP);
        if (versionCode >= SUPPORT_MK_VERSION) {
            return jumpApp(activity, Uri.parse(deepLinkUrl), PKG_MK_HEYTAP);
        }

        // 再尝试 旧版 OPPO 包名
        versionCode = getVersionCode(activity, PKG_MK_OPPO);
        if (versionCode >= SUPPORT_MK_VERSION) {
            return jumpApp(activity, Uri.parse(deepLinkUrl), PKG_MK_OPPO);
        }

        return false;
    }

    private static boolean isGoogleReview(JSONObject params) {
        return params != null && params.optInt("google", 0) == 1;
    }

    /**
     * 尝试拉起指定商店
     */
    private static boolean jumpApp(@NonNull Activity act,
                                   @NonNull Uri marketUri,
                                   @NonNull String marketPkgName) {
        // Success only means that startActivityForResult did not throw. When nothing in
        // marketPkgName can handle the URI, Android throws ActivityNotFoundException and this
        // returns false.
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setPackage(marketPkgName);
            intent.setData(marketUri);

            act.startActivityForResult(intent, 100);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 统一解析入参为 JSONObject，异常或空值一律返回 {}
     */
    private static JSONObject parseParams(String paramsStr) {
        // Never returns null, so callers can read options without a null check. Malformed JSON is
        // treated the same as no options.
        if (paramsStr == null || paramsStr.isEmpty()) {
            return new JSONObject();
        }
        try {
            return new JSONObject(paramsStr);
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
