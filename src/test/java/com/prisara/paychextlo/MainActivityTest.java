/*
 * Checks MainActivity as the page and the user see it. Each test starts a fresh Host and either
 * calls PaychexUtils actions the way the page's cordova.exec would, or drives the lifecycle
 * through the Robolectric controller. It then inspects the splash dialog, the keep-screen-on flag,
 * the last loaded URL, the task and process state, or the log file.
 */
package com.prisara.paychextlo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.view.WindowManager;
import android.webkit.WebView;

import com.prisara.paychextlo.utils.Commons;
import com.prisara.paychextlo.utils.FileUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Host host;
    private WebView webView;

    @Before
    public void setUp() {
        host = new Host();
        webView = (WebView) host.webView().getView();
    }

    /**
     * Commons.doLog is static, so it is switched off after every test; otherwise the enableLog
     * test would keep writing log lines during later tests.
     */
    @After
    public void logOff() {
        Commons.doLog = false;
    }

    /**
     * Asserts that the first result is OK. get(0) throws when the action has not answered by the
     * time exec returns, so this helper only suits actions that answer synchronously.
     */
    private void utils(String action, String args) throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), host.exec("PaychexUtils", action, args).get(0).getStatus());
    }

    private boolean keepsScreenOn() {
        return (host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void hideSplashDismissesItAbout300msLater() throws Exception {
        Dialog splash = ShadowDialog.getLatestDialog();
        utils("hideSplash", "[]");
        // At 250 ms after hideSplash the splash and the flag remain; at 350 ms in total both are
        // gone, so the dismissal must fall between those two marks.
        ShadowLooper.idleMainLooper(250, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(splash.isShowing());
        assertTrue(keepsScreenOn());
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(splash.isShowing());
        assertFalse(keepsScreenOn());
    }

    @Test
    public void backKeySendsBackpressedEventAndKeepsTheActivity() throws Exception {
        // Opened before the back press so that the backpressed event is queued for the page
        // instead of dropped.
        host.openPageBridge();
        host.activity.onBackPressed();
        assertFalse(host.activity.isFinishing());
        assertTrue(host.pageMessages().contains("initEvent('backpressed'"));
    }

    @Test
    public void resumeAfterTheWaitTimeLogsOut() throws Exception {
        utils("setWaitTime", "[50]");
        host.controller.pause();
        // Paused for 80 ms of real time, more than the 50 ms wait, so resume must run the logout
        // script.
        Thread.sleep(80);
        host.controller.resume();
        assertEquals("javascript:mainModule.logout();", shadowOf(webView).getLastLoadedUrl());

        // about:blank marks the page, so any further logout would show up as a new last URL after
        // the next resume.
        webView.loadUrl("about:blank");
        utils("setWaitTime", "[60000]");
        host.controller.pause();
        host.controller.resume();
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void noWaitTimeNeverLogsOut() throws Exception {
        // No setWaitTime call is made here, so a short pause must leave the page as the launch
        // loaded it.
        String page = shadowOf(webView).getLastLoadedUrl();
        host.controller.pause();
        Thread.sleep(20);
        host.controller.resume();
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void enableLogAppendsLinesToTheLogFileWhileOn() throws Exception {
        File log = new File(FileUtils.logPath, FileUtils.logFileName);
        // Deleted first so that the file holds only this test's lines.
        log.delete();
        utils("enableLog", "[true]");
        Commons.info("first");
        utils("enableLog", "[false]");
        Commons.error("second");

        String text = FileUtils.logToString();
        assertTrue(FileUtils.logPath.startsWith(android.os.Environment.getExternalStorageDirectory().toString()));
        // Exactly one info-level line is expected; the error logged after enableLog false must not
        // reach the file.
        assertTrue(text, text.matches("\\(I\\) \\d+ - first\\n"));
    }

    @Test
    public void reloadLoadsTheStartPageAgain() throws Exception {
        String start = shadowOf(webView).getLastLoadedUrl();
        webView.loadUrl("about:blank");
        utils("reload", "[]");
        // Idling the main looper runs whatever reload scheduled there before the URL is compared.
        ShadowLooper.idleMainLooper();
        assertEquals(start, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void sendToBackgroundMovesTheTaskBackAndFinishEndsTheProcess() throws Exception {
        utils("sendToBackground", "[]");
        assertTrue(shadowOf(host.activity).isTaskMovedToBack());
        utils("finish", "[]");
        assertTrue(org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void splashAssetIsSampledOnceMorePerHalvingAboveTheMinimumSize() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // The image goes under assets/ because an asset path added to an AssetManager serves
        // entries from that folder.
        File apk = new File(host.activity.getFilesDir(), "assets.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("assets/res/splash.jpg"));
            out.write(jpeg.toByteArray());
        }
        // AssetManager's no-argument constructor and addAssetPath are not public API, so both are
        // reached reflectively. The wrapper context then hands this manager to getBitmapFromAsset.
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        Context context = new ContextWrapper(host.activity) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
        // 800x600 halves twice above 100 (factor 3) and once above 250 (factor 2)
        assertEquals(266, MainActivity.getBitmapFromAsset(context, "res/splash.jpg", 100).getWidth());
        assertEquals(400, MainActivity.getBitmapFromAsset(context, "res/splash.jpg", 250).getWidth());
        assertNull(MainActivity.getBitmapFromAsset(context, "res/missing.jpg", 100));
    }

    @Test
    public void unknownUtilsActionDoesNothing() throws Exception {
        String page = shadowOf(webView).getLastLoadedUrl();
        // ERROR rather than INVALID_ACTION shows that the plugin answers the unknown name itself
        // or throws, because Host.exec sends INVALID_ACTION only when execute returns false.
        assertEquals(PluginResult.Status.ERROR.ordinal(), host.exec("PaychexUtils", "noSuchMethod", "[]").get(0).getStatus());
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        assertFalse(host.activity.isFinishing());
    }
}
