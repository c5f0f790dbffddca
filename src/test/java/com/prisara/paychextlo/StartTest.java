/*
 * Launches the app as the launcher would and checks the first screen and the plugin setup: the
 * splash shows its image with the screen kept on, the web view has loaded index.html, and every
 * plugin in config.xml resolves to an instance of its declared class.
 */
package com.prisara.paychextlo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import com.prisara.backgroundsync.BackgroundSyncPlugin;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartShowsSplashLoadsStartPageAndRegistersEveryPlugin() {
        Host host = new Host();

        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        ImageView image = splash.findViewById(R.id.imageView);
        assertNotNull("the raw splash image is shown", image.getDrawable());
        assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(shadowOf((WebView) host.webView().getView()).getLastLoadedUrl().endsWith("/index.html"));

        ConfigXmlParser config = new ConfigXmlParser();
        config.parse(host.activity);
        // The count is fixed at 8, so adding or removing a plugin in config.xml means updating it.
        assertEquals(8, config.getPluginEntries().size());
        for (PluginEntry entry : config.getPluginEntries()) {
            // getPlugin creates a plugin on its first request, so this also covers plugins that
            // are not loaded at start.
            assertEquals(entry.pluginClass, host.plugin(entry.service).getClass().getName());
        }
        assertTrue(host.plugin("BackgroundSync") instanceof BackgroundSyncPlugin);
    }
}
