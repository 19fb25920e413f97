/*
 * Stand-in for the Cocos engine's helper. The engine runs the game script on a thread of its own;
 * here the main looper plays that game thread.
 */
package com.cocos.lib;

import android.os.Handler;
import android.os.Looper;

public final class CocosHelper {
    private static final Handler gameThread = new Handler(Looper.getMainLooper());

    public static void runOnGameThread(Runnable runnable) {
        gameThread.post(runnable);
    }

    private CocosHelper() {}
}
