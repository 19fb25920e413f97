/*
 * Stand-in for the Cocos engine's service host. init keeps the activity and the app's services and
 * calls each service's init; every lifecycle call after that is handed to each service in turn.
 */
package com.cocos.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

public final class SDKWrapper {
    public interface SDKInterface {
        default void init(Context context) {}
        default void onStart() {}
        default void onResume() {}
        default void onPause() {}
        default void onStop() {}
        default void onRestart() {}
        default void onDestroy() {}
        default void onBackPressed() {}
        default void onNewIntent(Intent intent) {}
        default void onActivityResult(int requestCode, int resultCode, Intent data) {}
        default void onConfigurationChanged(Configuration configuration) {}
        default void onLowMemory() {}
        default void onSaveInstanceState(Bundle outState) {}
        default void onRestoreInstanceState(Bundle savedInstanceState) {}
    }

    private static final SDKWrapper instance = new SDKWrapper();

    private Activity activity;
    private List<SDKInterface> services = new ArrayList<>();

    public static SDKWrapper shared() {
        return instance;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Unlike the engine's SDKWrapper, which is given only the context and finds its services
     * itself, this stub is handed the services, and each call replaces the whole list, so services
     * from an earlier activity stop getting callbacks.
     */
    public void init(Activity activity, SDKInterface... services) {
        this.activity = activity;
        this.services = new ArrayList<>(Arrays.asList(services));
        each(service -> service.init(activity));
    }

    public void onStart() { each(SDKInterface::onStart); }
    public void onResume() { each(SDKInterface::onResume); }
    public void onPause() { each(SDKInterface::onPause); }
    public void onStop() { each(SDKInterface::onStop); }
    public void onRestart() { each(SDKInterface::onRestart); }
    public void onDestroy() { each(SDKInterface::onDestroy); }
    public void onBackPressed() { each(SDKInterface::onBackPressed); }
    public void onNewIntent(Intent intent) { each(service -> service.onNewIntent(intent)); }
    public void onLowMemory() { each(SDKInterface::onLowMemory); }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        each(service -> service.onActivityResult(requestCode, resultCode, data));
    }

    public void onConfigurationChanged(Configuration configuration) {
        each(service -> service.onConfigurationChanged(configuration));
    }

    public void onSaveInstanceState(Bundle outState) {
        each(service -> service.onSaveInstanceState(outState));
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        each(service -> service.onRestoreInstanceState(savedInstanceState));
    }

    private void each(Consumer<SDKInterface> call) {
        for (SDKInterface service : services) call.accept(service);
    }

    private SDKWrapper() {}
}
