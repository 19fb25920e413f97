/*
 * Answers two script requests about rating the app, request-review and open-store, and replies
 * with RATE_SUCCESS or RATE_FAILED plus an {"ok":...} payload. Open-store always goes through
 * AppStoreUtils.goToAppStore. Request-review first tries an in-app review, through a class loaded
 * by name, when the options carry "google":1, and otherwise falls back to the store. Because the
 * lookup is by name, the build can omit that class; in that case the flow quietly becomes the
 * store path.
 */
package com.dramerio.common;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.cocos.lib.JsbBridgeWrapper;
import com.cocos.service.SDKWrapper;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class RatingService implements SDKWrapper.SDKInterface {
    private static final String RATE_SUCCESS = "bridge_n2s_rate_success";
    private static final String RATE_FAILED = "bridge_n2s_rate_failed";
    private static final String RATE_REQUEST_REVIEW = "bridge_s2n_rate_request_review";
    private static final String RATE_OPEN_STORE = "bridge_s2n_rate_open_store";
    private static final String TAG = "RatingService";

    @Override
    public void init(final Context context) {
        Log.i(TAG, "RatingService init");
        // Each listener is removed before being added. If the bridge matches listeners by
        // instance, a repeated init therefore leaves one registration each.
        JsbBridgeWrapper.getInstance().removeScriptEventListener(RATE_REQUEST_REVIEW, requestReviewListener);
        JsbBridgeWrapper.getInstance().addScriptEventListener(RATE_REQUEST_REVIEW, requestReviewListener);
        JsbBridgeWrapper.getInstance().removeScriptEventListener(RATE_OPEN_STORE, openStoreListener);
        JsbBridgeWrapper.getInstance().addScriptEventListener(RATE_OPEN_STORE, openStoreListener);
    }

    @Override
    public void onDestroy() {
        JsbBridgeWrapper.getInstance().removeScriptEventListener(RATE_REQUEST_REVIEW, requestReviewListener);
        JsbBridgeWrapper.getInstance().removeScriptEventListener(RATE_OPEN_STORE, openStoreListener);
    }

    private void dispatchResult(boolean ok) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("ok", ok);
            JsbBridgeWrapper.getInstance().dispatchEventToScript(ok ? RATE_SUCCESS : RATE_FAILED, payload.toString());
        } catch (Exception e) {
            Log.e(TAG, "dispatchResult error", e);
        }
    }

    private void handleOpenStore(String jsonString) {
        // Only 0 counts as success, so both the 1 and -1 returns of goToAppStore reply
        // RATE_FAILED.
        boolean ok = AppStoreUtils.goToAppStore(jsonString) == 0;
        dispatchResult(ok);
    }

    private void handleRequestReview(String optionJson) {
        if (isGoogleChannel(optionJson)) {
            // When the in-app attempt starts, no reply is sent here; the callback sends it later.
            if (tryGoogleInAppReview()) {
                return;
            }
        }
        handleOpenStore(optionJson);
    }

    private boolean isGoogleChannel(String jsonString) {
        JSONObject options = parseParams(jsonString);
        return options != null && options.optInt("google", 0) == 1;
    }

    /**
     * Unlike the AppStoreUtils helper, this returns null for empty or malformed input, which
     * isGoogleChannel treats as not Google.
     */
    private JSONObject parseParams(String jsonString) {
        if (jsonString == null || jsonString.isEmpty()) return null;
        try {
            return new JSONObject(jsonString);
        } catch (Exception e) {
            return null;
        }
    }

    private boolean tryGoogleInAppReview() {
        try {
            Class<?> clazz = Class.forName("com.dramerio.common.RatingServiceGooglePlay");
            Method m = clazz.getMethod("requestReview", Activity.class, GoogleReviewCallback.class);
            Object service = clazz.getDeclaredConstructor().newInstance();
            Activity activity = SDKWrapper.shared().getActivity();
            GoogleReviewCallback callback = (ok, reason) -> {
                if (ok) {
                    dispatchResult(true);
                } else {
                    // A failed in-app review falls back to the store on the UI thread with the
                    // google flag forced to 1, so goToAppStore takes its Google review route. The
                    // reply then reflects whether that launch worked.
                    activity.runOnUiThread(() -> dispatchResult(AppStoreUtils.goToAppStore("{\"google\":1}") == 0));
                }
            };
            m.invoke(service, activity, callback);
            return true;
        } catch (ClassNotFoundException ignored) {
            // Google Play 依赖未接入，回退商店流程
        } catch (Exception e) {
            // Any other reflection failure, such as a missing requestReview signature or an
            // exception thrown inside it, is logged. It also sends the caller back to the store
            // path with the original options.
            Log.e(TAG, "tryGoogleInAppReview failed", e);
        }
        return false;
    }

    private final JsbBridgeWrapper.OnScriptEventListener requestReviewListener = new JsbBridgeWrapper.OnScriptEventListener() {
        @Override
        public void onScriptEvent(String data) {
            handleRequestReview(data);
        }
    };

    private final JsbBridgeWrapper.OnScriptEventListener openStoreListener = new JsbBridgeWrapper.OnScriptEventListener() {
        @Override
        public void onScriptEvent(String data) {
            handleOpenStore(data);
        }
    };

    public interface GoogleReviewCallback {
        void onResult(boolean success, String reason);
    }
}
