package com.prisara.paychextlo;

import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: Android (Robolectric here) creates the application and MainActivity, and this prints
 * what the app shows. Each call named in the "calls" property ("Service action [json args]",
 * separated by ";") goes to its plugin as the page's cordova.exec would, and every result the page
 * receives is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        System.setProperty("calls", args.length > 0 ? args[0] : "");
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Host host = new Host();
        print(host);
        ConfigXmlParser config = new ConfigXmlParser();
        config.parse(host.activity);
        for (PluginEntry entry : config.getPluginEntries()) {
            System.out.println("plugin: " + entry.service + " = " + entry.pluginClass + (entry.onload ? " (loaded at start)" : ""));
        }
        for (String call : System.getProperty("calls", "").split(";")) {
            String[] parts = call.trim().split("\\s+", 3);
            if (parts.length < 2) {
                continue;
            }
            String args = parts.length > 2 ? parts[2] : "[]";
            System.out.println("-> " + parts[0] + " " + parts[1] + " " + args);
            List<PluginResult> results = host.exec(parts[0], parts[1], args);
            Host.await(() -> !results.isEmpty(), 3000);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            synchronized (results) {
                for (PluginResult result : results) {
                    System.out.println("<- " + Host.describe(result));
                }
            }
        }
        print(host);
    }

    private static void print(Host host) {
        boolean splash = ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        boolean screenOn = (host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
        WebView webView = (WebView) host.webView().getView();
        System.out.println("splash showing: " + splash + "; keep screen on: " + screenOn
                + "; page: " + shadowOf(webView).getLastLoadedUrl());
    }
}
