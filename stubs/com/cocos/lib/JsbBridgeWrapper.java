/*
 * Stand-in for the Cocos engine's JSB bridge, which carries named events between the native side
 * and the game script. Here both sides live in the JVM: the native side listens with
 * addScriptEventListener and talks with dispatchEventToScript; the script side, played by the
 * example and the tests, listens with addNativeEventListener and talks with dispatchEventToNative.
 * Events are delivered at once on the calling thread.
 */
package com.cocos.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class JsbBridgeWrapper {
    public interface OnScriptEventListener {
        void onScriptEvent(String arg);
    }

    private static final JsbBridgeWrapper instance = new JsbBridgeWrapper();

    private final Map<String, List<OnScriptEventListener>> nativeListeners = new HashMap<>();
    private final Map<String, List<OnScriptEventListener>> scriptListeners = new HashMap<>();

    public static JsbBridgeWrapper getInstance() {
        return instance;
    }

    public void addScriptEventListener(String event, OnScriptEventListener listener) {
        add(nativeListeners, event, listener);
    }

    public synchronized void removeScriptEventListener(String event, OnScriptEventListener listener) {
        List<OnScriptEventListener> listeners = nativeListeners.get(event);
        if (listeners != null) listeners.remove(listener);
    }

    public void dispatchEventToScript(String event) {
        dispatchEventToScript(event, null);
    }

    public void dispatchEventToScript(String event, String arg) {
        deliver(scriptListeners, event, arg);
    }

    /** Script side: hears the events that native code sends to the script. */
    public void addNativeEventListener(String event, OnScriptEventListener listener) {
        add(scriptListeners, event, listener);
    }

    /** Script side: sends an event to every native listener of it. */
    public void dispatchEventToNative(String event, String arg) {
        deliver(nativeListeners, event, arg);
    }

    private synchronized void add(Map<String, List<OnScriptEventListener>> map, String event, OnScriptEventListener listener) {
        map.computeIfAbsent(event, name -> new ArrayList<>()).add(listener);
    }

    private void deliver(Map<String, List<OnScriptEventListener>> map, String event, String arg) {
        List<OnScriptEventListener> listeners;
        synchronized (this) {
            // A copy, so a listener may add or remove listeners while the event is delivered.
            listeners = new ArrayList<>(map.getOrDefault(event, List.of()));
        }
        for (OnScriptEventListener listener : listeners) listener.onScriptEvent(arg);
    }

    private JsbBridgeWrapper() {}
}
