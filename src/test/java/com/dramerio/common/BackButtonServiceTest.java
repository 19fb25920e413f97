/*
 * Plays the script's side of the back button. "bridge_android_back_ready" with "true" is answered
 * with registered, and back presses then reach the script as "bridge_android_back"; other values
 * remove the handler without a reply.
 */
package com.dramerio.common;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.view.ViewRootImpl;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;
import android.window.WindowOnBackInvokedDispatcher;

import com.dramerio.GameScript;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackButtonServiceTest {
    private static final String REGISTERED = "bridge_android_back_registered null";
    private static final String BACK = "bridge_android_back null";

    @Rule public final GameScript script = new GameScript();

    @Test
    public void backReachesTheScriptOnlyWhileItIsReady() {
        // Pressed before the script is ready, back is neither sent nor answered.
        script.activity.onBackPressed();
        script.send("bridge_android_back_ready", "true");
        script.activity.onBackPressed();
        assertEquals(List.of(REGISTERED, BACK), script.take());

        script.send("bridge_android_back_ready", "false");
        script.activity.onBackPressed();
        assertEquals(List.of(), script.take());

        // After destroy the service no longer listens, so even "true" gets no reply.
        script.controller.pause().stop().destroy();
        script.send("bridge_android_back_ready", "true");
        assertEquals(List.of(), script.take());
    }

    @Test
    public void readyRegistersOneBackCallbackThatTheBackKeyReaches() {
        // Turns on Robolectric's OnBackInvokedCallback support, so back goes through the window's
        // dispatcher.
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        ViewRootImpl root = script.activity.getWindow().getDecorView().getViewRootImpl();
        WindowOnBackInvokedDispatcher dispatcher = root.getOnBackInvokedDispatcher();
        List<OnBackInvokedCallback> callbacks = dispatcher.mOnBackInvokedCallbacks.get(OnBackInvokedDispatcher.PRIORITY_DEFAULT);
        // The window registers callbacks of its own, so only the growth over this count belongs to
        // the service.
        int windowOwn = callbacks.size();
        script.send("bridge_android_back_ready", "true");
        script.send("bridge_android_back_ready", "true");
        // Two readies add one callback, but each is answered, hence the two REGISTERED events
        // below.
        assertEquals(windowOwn + 1, callbacks.size());

        ((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(true);
        root.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        root.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(List.of(REGISTERED, REGISTERED, BACK), script.take());

        // Like "false", "no" removes the callback.
        script.send("bridge_android_back_ready", "no");
        assertEquals(windowOwn, callbacks.size());
    }
}
