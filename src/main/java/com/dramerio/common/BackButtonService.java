/*
 * Hands the Android back key to the game script once the script says it can handle it. The script
 * sends GAME_BACK_READY with "true" or some other value. The listener stores gameReady and, on
 * Android 13 and later, registers or removes a platform back callback on the UI thread. Back
 * presses, from either the SDK hook or that callback, are forwarded to the script on the game
 * thread only while gameReady is set. onDestroy removes the listener and the callback and clears
 * the activity reference.
 */
package com.dramerio.common;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.JsbBridgeWrapper;
import com.cocos.service.SDKWrapper;

public class BackButtonService implements SDKWrapper.SDKInterface {

    private static final String TAG = "BackButtonService";
    private static final String GAME_BACK_READY = "bridge_android_back_ready";
    private static final String GAME_BACK_REGISTERED = "bridge_android_back_registered";
    private static final String GAME_BACK = "bridge_android_back";
    private volatile @Nullable Activity activity;
    private @Nullable Runnable unregisterBack;
    private volatile boolean gameReady;

    /**
     * Captures the activity now and checks it again on the UI thread, so work queued for an
     * activity that was destroyed or replaced in the meantime is dropped.
     */
    private void runOnActivityThread(Runnable action) {
        Activity captured = activity;
        if (captured == null) return;
        captured.runOnUiThread(() -> {
            if (activity == captured && !captured.isDestroyed()) action.run();
        });
    }

    @Override
    public void init(final Context context) {
        activity = SDKWrapper.shared().getActivity();
        Log.i(TAG, "BackButtonService init");
        JsbBridgeWrapper.getInstance().addScriptEventListener(GAME_BACK_READY, gameBackReadyListener);
    }

    /**
     * 拦截返回键
     */
    @Override
    public void onBackPressed() {
        // gameReady is read again on the game thread because the script may withdraw readiness
        // between the post and the run.
        if (!gameReady) return;
        CocosHelper.runOnGameThread(() -> {
            if (gameReady) {
                JsbBridgeWrapper.getInstance().dispatchEventToScript(GAME_BACK);
            }
        });
    }

    @Override
    public void onDestroy() {
        gameReady = false;
        JsbBridgeWrapper.getInstance().removeScriptEventListener(GAME_BACK_READY, gameBackReadyListener);
        if (unregisterBack != null) {
            unregisterBack.run();
            unregisterBack = null;
        }
        activity = null;
    }

    private final JsbBridgeWrapper.OnScriptEventListener gameBackReadyListener = data -> {
        // Any payload other than exactly "true", including null, turns forwarding off.
        gameReady = "true".equals(data);
        runOnActivityThread(() -> {
            if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || activity.isDestroyed()) {
                return;
            }
            if (gameReady) {
                // Registering only when no callback is held keeps repeated "true" events from
                // adding extra callbacks. The script is still acknowledged every time.
                if (unregisterBack == null) unregisterBack = Api33Back.register(activity, this::onBackPressed);
                CocosHelper.runOnGameThread(() -> JsbBridgeWrapper.getInstance().dispatchEventToScript(GAME_BACK_REGISTERED));
            } else if (unregisterBack != null) {
                unregisterBack.run();
                unregisterBack = null;
            }
        });
    };

    /**
     * Kept in its own class so that API 33 types are used only after the version check. The
     * returned Runnable unregisters the exact callback instance it registered.
     */
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private static final class Api33Back {
        private static Runnable register(Activity activity, Runnable callback) {
            OnBackInvokedDispatcher dispatcher = activity.getOnBackInvokedDispatcher();
            OnBackInvokedCallback platformCallback = callback::run;
            dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, platformCallback);
            return () -> dispatcher.unregisterOnBackInvokedCallback(platformCallback);
        }
    }
}
