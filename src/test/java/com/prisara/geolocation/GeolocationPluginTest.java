/*
 * Checks the Geolocation plugin against Robolectric's LocationManager and activity shadows. setUp
 * enables the gps and network providers and grants both location permissions, so each test starts
 * with a device able to answer; tests then switch providers off, deny permissions or simulate
 * locations. Answers arrive asynchronously: exec waits up to three seconds for the first result,
 * while the watch test reads the growing result list directly. Permission and settings prompts are
 * answered by calling the activity's result methods the way Android would.
 */
package com.prisara.geolocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.prisara.paychextlo.Host;

import java.lang.reflect.Method;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class GeolocationPluginTest {
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    private Host host;
    private ShadowLocationManager device;

    @Before
    public void setUp() {
        host = new Host();
        device = shadowOf((LocationManager) host.activity.getSystemService(LocationManager.class));
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(host.activity.getApplication()).grantPermissions(LOCATION);
    }

    private List<PluginResult> exec(String action, String args) throws Exception {
        List<PluginResult> results = host.exec("Geolocation", action, args);
        Host.await(() -> !results.isEmpty(), 3000);
        return results;
    }

    /**
     * Static, so the count runs across the whole class and location times keep rising from one
     * test to the next.
     */
    private static int fixes;

    /** A fix from the GPS, each later than the last by more than the update interval. */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5f);
        // Wall time and elapsed-realtime nanos both move forward by 11 seconds per call: with the
        // counter at 2, the location is 22 s ahead of now.
        location.setTime(System.currentTimeMillis() + 11000L * fixes);
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos() + 11000000000L * fixes++);
        return location;
    }

    /** Android's delivery of an activity result to the activity. */
    private void activityResult(int requestCode, int resultCode) throws Exception {
        // onActivityResult is protected in Activity, so the test reaches it through reflection
        // with setAccessible.
        Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        onActivityResult.setAccessible(true);
        onActivityResult.invoke(host.activity, requestCode, resultCode, null);
    }

    @Test
    public void askForPermissionsRequestsThemAndTheAnswerDecides() throws Exception {
        // With both permissions already granted, askForPermissions answers OK.
        assertEquals(PluginResult.Status.OK.ordinal(), exec("askForPermissions", "[]").get(0).getStatus());

        shadowOf(host.activity.getApplication()).denyPermissions(LOCATION);
        for (int answer : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            // Each round uses a fresh Host, so the request it reads is the one this round made.
            host = new Host();
            List<PluginResult> results = host.exec("Geolocation", "askForPermissions", "[]");
            ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
            // The coarse permission is granted and the fine one gets the round's answer: a denied
            // fine permission gives unauthorized, and a granted one gives OK.
            host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED, answer});
            assertEquals(answer == PackageManager.PERMISSION_GRANTED ? "OK \"OK\"" : "Error \"unauthorized\"", Host.describe(results.get(0)));
        }
    }

    @Test
    public void getStatusNamesTheBestEnabledProvider() throws Exception {
        // getStatus prefers gps, falls back to network, and answers none when both are off.
        assertEquals("\"gps\"", exec("getStatus", "[]").get(0).getMessage());
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals("\"network\"", exec("getStatus", "[]").get(0).getMessage());
        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals("\"none\"", exec("getStatus", "[]").get(0).getMessage());
    }

    @Test
    public void getCurrentPositionAnswersTheDevicesFix() throws Exception {
        // With no location known the call answers unavailable, yet the threshold option is still
        // stored on the plugin.
        assertEquals("\"unavailable\"", exec("getCurrentPosition", "[{\"threshold\": 30}]").get(0).getMessage());
        assertEquals(30, ((GeolocationPlugin) host.plugin("Geolocation")).threshold, 0);

        // A simulated location is answered as JSON holding its latitude, longitude and accuracy.
        device.simulateLocation(fix(43.1, -77.5));
        JSONObject position = new JSONObject(exec("getCurrentPosition", "[{}]").get(0).getMessage());
        assertEquals(43.1, position.getDouble("latitude"), 1e-9);
        assertEquals(-77.5, position.getDouble("longitude"), 1e-9);
        assertEquals(5, position.getDouble("accuracy"), 1e-9);
        // no watch is set: the updates the call started end with its answer
        assertTrue(Host.await(() -> device.getLocationUpdateListeners().isEmpty()));

        // Denied location permissions make getCurrentPosition answer unauthorized.
        shadowOf(host.activity.getApplication()).denyPermissions(LOCATION);
        assertEquals("\"unauthorized\"", exec("getCurrentPosition", "[{}]").get(0).getMessage());
    }

    @Test
    public void watchPushesEveryFixAndLossUntilCleared() throws Exception {
        List<PluginResult> watch = host.exec("Geolocation", "watchPosition", "[{}]");
        // Each simulated location reaches the watch's list as a result that keeps the callback, so
        // the later one is the second result.
        device.simulateLocation(fix(1, 2));
        device.simulateLocation(fix(3, 4));
        assertTrue(Host.await(() -> watch.size() == 2));
        assertEquals(3, new JSONObject(watch.get(1).getMessage()).getDouble("latitude"), 0);
        assertTrue(watch.get(1).getKeepCallback());

        // Turning both providers off pushes a kept unavailable error to the watch without ending
        // it.
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertTrue(Host.await(() -> watch.size() == 3));
        assertEquals("Error \"unavailable\" (kept)", Host.describe(watch.get(2)));

        // After clearWatch, a new location adds nothing: the list still holds three results after
        // a 300 ms wait.
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        host.exec("Geolocation", "clearWatch", "[]");
        device.simulateLocation(fix(5, 6));
        Host.await(() -> false, 300);
        assertEquals(3, watch.size());
    }

    @Test
    public void enableLocationOpensSettingsWhenOffAndTheResultAnswers() throws Exception {
        // With location already on, enableLocation answers OK straight away.
        assertEquals(PluginResult.Status.OK.ordinal(), exec("enableLocation", "[]").get(0).getStatus());

        device.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        for (int resultCode : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            List<PluginResult> results = exec("enableLocation", "[]");
            // With both providers off, the plugin launches an intent sender with
            // REQUEST_CHECK_SETTINGS; sending it opens the location source settings, and the call
            // stays unanswered until the activity result arrives.
            ShadowActivity.IntentSenderRequest dialog = shadowOf(host.activity).getLastIntentSenderRequest();
            assertEquals(GeolocationPlugin.REQUEST_CHECK_SETTINGS, dialog.requestCode);
            dialog.send();
            assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(host.activity.getApplication()).getNextStartedActivity().getAction());
            assertTrue(results.isEmpty());
            // A result of RESULT_OK answers OK, and RESULT_CANCELED answers the canceled error.
            activityResult(dialog.requestCode, resultCode);
            assertEquals(resultCode == Activity.RESULT_OK ? "OK \"OK\"" : "Error \"canceled\"", Host.describe(results.get(0)));
        }
    }
}
