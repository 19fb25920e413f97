/*
 * Reads facts about the running app package through the activity that SDKWrapper exposes, and can
 * push the app's task to the background. Every method depends on that activity being present.
 * getManifestMeta and getVersionName fall back to "" instead of throwing, but getPackageName does
 * not.
 */
package com.dramerio.common;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.cocos.service.SDKWrapper;

/**
 * 包信息相关
 */
public class PackageUtils {
    /**
     * 读取 manifest meta
     */
    public static String getManifestMeta(String key) {
        String result = "";
        try {
            Activity activity = SDKWrapper.shared().getActivity();
            PackageManager manager = activity.getPackageManager();
            Bundle meta = manager.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (meta != null && meta.containsKey(key)) {
                Object value = meta.get(key);
                result = (value == null) ? "" : String.valueOf(value).trim();
                // Surrounding quotes are stripped once, so "\"abc\"" becomes abc. A lone quote
                // character is left alone.
                if (result.length() >= 2 && result.startsWith("\"") && result.endsWith("\"")) {
                    result = result.substring(1, result.length() - 1); // 去掉首尾双引号
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getVersionName() {
        Activity activity = SDKWrapper.shared().getActivity();
        if (activity == null) return "";

        try {
            PackageInfo info = activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            return "";
        }
    }

    public static String getPackageName() {
        return SDKWrapper.shared().getActivity().getPackageName();
    }

    /**
     * 将 Activity 推到后台（不退出进程）
     */
    public static void moveToBackground() {
        Activity activity = SDKWrapper.shared().getActivity();
        if(activity == null) return;

        // Posted to the UI thread. The true argument moves the task even when this activity is not
        // its root.
        activity.runOnUiThread(() -> activity.moveTaskToBack(true));
    }
}
