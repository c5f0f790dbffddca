/*
 * Checks the ChromeCustomTabs plugin against browsers installed into Robolectric's package
 * manager. install registers an activity that views http and https urls and, optionally, a service
 * that answers the Custom Tabs connection action, which is what CustomTabsHelper probes for. Each
 * test installs its browsers first, then runs actions through Host and reads the first
 * PluginResult.
 */
package com.prisara.ChromeCustomTabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;

import com.prisara.paychextlo.Host;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ChromeCustomTabsTest {
    private final Host host = new Host();

    /**
     * Returns the status ordinal of the first result the action produced; callers compare it with
     * PluginResult.Status ordinals.
     */
    private int status(String action, String args) throws Exception {
        return host.exec("ChromeCustomTabs", action, args).get(0).getStatus();
    }

    /** A browser that opens http(s) urls; with tabs, it also offers the Custom Tabs service. */
    private void install(String packageName, boolean tabs) {
        ShadowPackageManager pm = shadowOf(host.activity.getPackageManager());
        ComponentName activity = new ComponentName(packageName, packageName + ".Browser");
        pm.addActivityIfNotPresent(activity);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        // The DEFAULT and BROWSABLE categories, together with both schemes, make this filter match
        // the VIEW intent for an http url that CustomTabsHelper resolves.
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addDataScheme("http");
        view.addDataScheme("https");
        pm.addIntentFilterForActivity(activity, view);
        if (tabs) {
            ComponentName service = new ComponentName(packageName, packageName + ".TabsService");
            pm.addServiceIfNotPresent(service);
            pm.addIntentFilterForService(service, new IntentFilter(CustomTabsHelper.ACTION_CUSTOM_TABS_CONNECTION));
        }
    }

    @Test
    public void withoutCustomTabsBrowserBothActionsFail() throws Exception {
        install("org.plain.browser", false);
        assertEquals(PluginResult.Status.ERROR.ordinal(), status("isAvailable", "[]"));
        // With only a plain browser installed, show answers an empty JSON string instead of
        // opening anything.
        assertEquals("\"\"", host.exec("ChromeCustomTabs", "show", "[{\"url\": \"https://example.org\"}]").get(0).getMessage());
    }

    @Test
    public void showSendsViewIntentToTheTabsBrowserWithToolbarColour() throws Exception {
        // A plain browser sits beside the tabs browser, so choosing the tabs browser depends on
        // the service check rather than on there being a single candidate.
        install("org.plain.browser", false);
        install("org.tabs.browser", true);
        assertEquals(PluginResult.Status.OK.ordinal(), status("isAvailable", "[]"));

        host.exec("ChromeCustomTabs", "show", "[{\"url\": \"https://example.org/a\", \"tintColor\": \"#FF0000\"}]");
        Intent started = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/a", started.getDataString());
        assertEquals("org.tabs.browser", started.getPackage());
        // The "#FF0000" tint arrives as the toolbar colour extra with the value of Color.RED.
        assertEquals(Color.RED, started.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0));
        assertTrue(started.hasExtra("android.support.customtabs.extra.SESSION"));
    }
}
