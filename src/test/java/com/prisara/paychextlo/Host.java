package com.prisara.paychextlo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidkeystore.AndroidKeyStoreProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's and the page's part, for the launcher and the tests: Android starts MainActivity as
 * the launcher does, and plugin actions go to the plugin that Cordova loaded from config.xml, as
 * the page's cordova.exec calls them.
 */
public class Host {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private CordovaBridge bridge;
    private int bridgeSecret;

    /** The device's key store is the host's part: it is installed before the app starts. */
    public Host() {
        AndroidKeyStoreProvider.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    public CordovaWebView webView() {
        try {
            Field field = CordovaActivity.class.getDeclaredField("appView");
            field.setAccessible(true);
            return (CordovaWebView) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the bridge as the page's cordova.js does at start; until then messages to the page are dropped. */
    public void openPageBridge() throws ReflectiveOperationException {
        Field field = SystemWebViewEngine.class.getDeclaredField("bridge");
        field.setAccessible(true);
        bridge = (CordovaBridge) field.get(webView().getEngine());
        bridgeSecret = Integer.parseInt(bridge.promptOnJsPrompt("https://localhost/", "", "gap_init:0"));
    }

    /** The messages queued for the page, as its bridge fetches them. */
    public String pageMessages() throws IllegalAccessException {
        return bridge.jsRetrieveJsMessages(bridgeSecret, false);
    }

    public CordovaPlugin plugin(String service) {
        return webView().getPluginManager().getPlugin(service);
    }

    /** Calls one action as Cordova's PluginManager.exec does; the list fills with every result the page receives for it (none after a final one). */
    public List<PluginResult> exec(String service, String action, String args) throws Exception {
        final List<PluginResult> results = Collections.synchronizedList(new ArrayList<PluginResult>());
        CallbackContext callback = new CallbackContext(service + "." + action, webView()) {
            @Override
            public void sendPluginResult(PluginResult result) {
                if (!isFinished()) {
                    results.add(result);
                }
                super.sendPluginResult(result);
            }
        };
        try {
            if (!plugin(service).execute(action, args, callback)) {
                callback.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            callback.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        } catch (Exception e) {
            callback.error(e.getMessage());
        }
        return results;
    }

    /** Runs the main looper until the condition holds, for at most 10 s; false when it never did. */
    public static boolean await(BooleanSupplier condition) {
        return await(condition, 10000);
    }

    public static boolean await(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    public static String describe(PluginResult result) {
        String status = PluginResult.StatusMessages[result.getStatus()];
        return status + " " + result.getMessage() + (result.getKeepCallback() ? " (kept)" : "");
    }
}
