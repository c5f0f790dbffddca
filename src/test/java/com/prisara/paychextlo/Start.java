package com.prisara.paychextlo;

import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;
import android.webkit.WebView;

import com.prisara.backgroundsync.BackgroundSyncReceiver;

import java.util.ArrayList;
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

import punchserver.PunchServer;

/**
 * The start: Android (Robolectric here) creates the application and MainActivity, and this prints
 * what the app shows. Each call named in the "calls" property ("Service action [json args]",
 * separated by ";") goes to its plugin as the page's cordova.exec would, and every result the page
 * receives is printed. With the "punchserver" property (a port), the stand-in punch server runs on
 * localhost and the connectivity probe is pointed at it.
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
        PunchServer server = null;
        if (!System.getProperty("punchserver", "").isEmpty()) {
            server = new PunchServer(Integer.parseInt(System.getProperty("punchserver")), 0);
            server.trust();
            BackgroundSyncReceiver.connectivityUrl = server.httpsUrl();
            System.out.println("punch server: " + server.punchUrl() + "; connectivity probe: " + server.httpsUrl());
        }
        Host host = new Host();
        print(host);
        ConfigXmlParser config = new ConfigXmlParser();
        config.parse(host.activity);
        for (PluginEntry entry : config.getPluginEntries()) {
            System.out.println("plugin: " + entry.service + " = " + entry.pluginClass + (entry.onload ? " (loaded at start)" : ""));
        }
        List<String> names = new ArrayList<String>();
        List<List<PluginResult>> answers = new ArrayList<List<PluginResult>>();
        int[] printed = new int[System.getProperty("calls", "").split(";").length];
        for (String call : System.getProperty("calls", "").split(";")) {
            String[] parts = call.trim().split("\\s+", 3);
            if (parts.length < 2) {
                continue;
            }
            String args = parts.length > 2 ? parts[2] : "[]";
            System.out.println("-> " + parts[0] + " " + parts[1] + " " + args);
            List<PluginResult> results = host.exec(parts[0], parts[1], args);
            names.add(parts[0] + " " + parts[1]);
            answers.add(results);
            Host.await(() -> !results.isEmpty(), 3000);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // kept callbacks go on receiving: every result that arrived since is printed with its call
            for (int i = 0; i < answers.size(); i++) {
                synchronized (answers.get(i)) {
                    for (; printed[i] < answers.get(i).size(); printed[i]++) {
                        System.out.println("<- " + names.get(i) + ": " + Host.describe(answers.get(i).get(printed[i])));
                    }
                }
            }
        }
        print(host);
        if (server != null) {
            for (PunchServer.Request request : server.requests) {
                System.out.println("punch server got: " + request.method + " " + request.path + " " + request.body);
            }
        }
    }

    private static void print(Host host) {
        boolean splash = ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        boolean screenOn = (host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
        WebView webView = (WebView) host.webView().getView();
        System.out.println("splash showing: " + splash + "; keep screen on: " + screenOn
                + "; page: " + shadowOf(webView).getLastLoadedUrl());
    }
}
