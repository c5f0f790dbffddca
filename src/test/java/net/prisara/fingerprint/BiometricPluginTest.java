/*
 * Drives the Fingerprint plugin on a simulated device. device() rebuilds the Host with a chosen
 * reader, enrolment and lock-screen state. exec sends an action and waits until it answers or the
 * authentication dialog is up; the test then makes the shadow reader succeed or fail, and settle
 * lets the dialog's delays run. Answers are JSON objects whose code fields the assertions compare.
 * Stored values are checked in the default shared preferences, and the dialog fragment is found by
 * its tag.
 */
package net.prisara.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.KeyguardManager;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.prisara.paychextlo.Host;
import com.prisara.paychextlo.R;

import java.time.Duration;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

@RunWith(RobolectricTestRunner.class)
public class BiometricPluginTest {
    private Host host;
    private ShadowFingerprintManager reader;

    /** The device: a fingerprint reader with or without hardware and an enrolled finger, a lock screen. */
    private void device(boolean hardware, boolean enrolled, boolean secure) {
        host = new Host();
        // The fingerprint system feature is declared in every case; only the hardware, the
        // enrolment and the keyguard vary.
        shadowOf(host.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        reader = Shadow.extract(host.activity.getSystemService(FingerprintManager.class));
        reader.setIsHardwareDetected(hardware);
        reader.setHasEnrolledFingerprints(enrolled);
        shadowOf(host.activity.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(secure);
    }

    private List<PluginResult> exec(String action, String args) throws Exception {
        List<PluginResult> results = host.exec("Fingerprint", action, args);
        // Actions that need a finger do not answer until the reader acts, so a resumed dialog also
        // ends the wait. Because && binds tighter than ||, the dialog must both exist and be
        // resumed.
        Host.await(() -> !results.isEmpty() || dialog() != null && dialog().isResumed(), 5000);
        return results;
    }

    private JSONObject answer(String action, String args) throws Exception {
        // Use only for actions that answer without a finger, since get(0) throws when nothing has
        // arrived.
        return new JSONObject(exec(action, args).get(0).getMessage());
    }

    private DialogFragment dialog() {
        return (DialogFragment) host.activity.getFragmentManager().findFragmentByTag("BiometricPlugin");
    }

    /** Lets the dialog's feedback delays pass. */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private List<PluginResult> setWithFinger(String key, String value) throws Exception {
        List<PluginResult> results = exec("set", "[\"" + key + "\", \"" + value + "\"]");
        reader.authenticationSucceeds();
        settle();
        return results;
    }

    @Test
    public void isAvailableNeedsHardwareAndAnEnrolledFinger() throws Exception {
        device(true, true, true);
        JSONObject available = answer("isAvailable", "[]");
        assertTrue(available.getBoolean("userEnabled"));
        assertEquals("android", available.getString("os"));
        assertEquals("fingerprint", available.getJSONObject("device").getString("method"));

        // Each device() call starts a new Host, so the earlier setup does not carry over. Missing
        // hardware is expected to give code 1, and no enrolled finger code 2.
        device(false, true, true);
        assertEquals(1, answer("isAvailable", "[]").getInt("code"));
        device(true, false, true);
        assertEquals(2, answer("isAvailable", "[]").getInt("code"));
    }

    @Test
    public void validateBiometricNeedsASecureLockScreen() throws Exception {
        device(true, true, true);
        assertEquals(0, answer("validateBiometric", "[]").getInt("code"));
        device(true, true, false);
        List<PluginResult> results = exec("validateBiometric", "[]");
        // An insecure lock screen gives an ERROR status whose JSON holds code 3.
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(0).getStatus());
        assertEquals(3, new JSONObject(results.get(0).getMessage()).getInt("code"));
    }

    @Test
    public void setEncryptsBehindTheFingerAndGetReadsItBack() throws Exception {
        device(true, true, true);
        List<PluginResult> set = setWithFinger("pin", "4711");
        assertEquals(PluginResult.Status.OK.ordinal(), set.get(0).getStatus());
        assertNull(dialog());
        String stored = PreferenceManager.getDefaultSharedPreferences(host.activity).getString("pin", "");
        // The stored entry must exist and must not hold the plain value.
        assertFalse(stored.isEmpty() || stored.contains("4711"));

        List<PluginResult> get = exec("get", "[\"pin\"]");
        // get opens the dialog again, so the value is read back only behind a new finger.
        assertTrue(dialog().isResumed());
        reader.authenticationSucceeds();
        settle();
        JSONObject read = new JSONObject(get.get(0).getMessage());
        assertEquals(0, read.getInt("code"));
        assertEquals("4711", read.getString("data"));

        // A key that was never set answers code 52 without showing a dialog.
        assertEquals(52, answer("get", "[\"never\"]").getInt("code"));
        assertNull(dialog());
    }

    @Test
    public void threeMissesFailTheSet() throws Exception {
        device(true, true, true);
        List<PluginResult> set = exec("set", "[\"pin\", \"1\"]");
        reader.authenticationFails();
        reader.authenticationFails();
        settle();
        // Two misses leave the set unanswered, and the third ends it with code -1.
        assertTrue(set.isEmpty());
        reader.authenticationFails();
        settle();
        JSONObject failed = new JSONObject(set.get(0).getMessage());
        assertEquals(-1, failed.getInt("code"));
        assertEquals("Authentication Failed", failed.getString("message"));
    }

    @Test
    public void cancelAnswersTheUserCancelCodeAndOnlyOneDialogOpens() throws Exception {
        device(true, true, true);
        List<PluginResult> first = exec("set", "[\"pin\", \"1\"]");
        DialogFragment shown = dialog();
        List<PluginResult> second = exec("set", "[\"pin\", \"2\"]");
        // The condition is always false, so this just runs the main looper for 300 ms, giving a
        // second dialog time to appear if one would.
        Host.await(() -> false, 300);
        assertSame(shown, dialog());
        assertEquals(1, host.activity.getFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof FingerprintAuthenticationDialogFragment).count());
        // The second set is refused at once with a JSON string message while the first dialog
        // stays.
        assertEquals("\"Error retrieving data.\"", second.get(0).getMessage());

        // Pressing cancel answers the first set with the user-cancel error code and removes the
        // dialog.
        shown.getDialog().findViewById(R.id.cancel_button).performClick();
        settle();
        assertEquals(FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED, new JSONObject(first.get(0).getMessage()).getInt("code"));
        assertNull(dialog());
    }

    @Test
    public void eachEntryKeepsItsValueAndAGetWhileASetIsPendingIsRefused() throws Exception {
        device(true, true, true);
        setWithFinger("a", "first");
        List<PluginResult> set = exec("set", "[\"b\", \"second\"]");
        // Called through host.exec because the helper's wait would end at once on the set's
        // dialog, which is already resumed. The wait here is for the refusal itself, code 50.
        List<PluginResult> refused = host.exec("Fingerprint", "get", "[\"a\"]");
        Host.await(() -> !refused.isEmpty(), 5000);
        assertEquals(50, new JSONObject(refused.get(0).getMessage()).getInt("code"));
        reader.authenticationSucceeds();
        settle();
        assertEquals(PluginResult.Status.OK.ordinal(), set.get(0).getStatus());

        // Both entries read back their own values, so setting b left a untouched.
        for (String[] entry : new String[][] {{"a", "first"}, {"b", "second"}}) {
            List<PluginResult> get = exec("get", "[\"" + entry[0] + "\"]");
            reader.authenticationSucceeds();
            settle();
            assertEquals(entry[1], new JSONObject(get.get(0).getMessage()).getString("data"));
        }
    }

    @Test
    public void hasAndRemoveWorkWithoutDialog() throws Exception {
        device(true, true, true);
        setWithFinger("pin", "4711");
        assertEquals(PluginResult.Status.OK.ordinal(), exec("has", "[\"pin\"]").get(0).getStatus());
        assertEquals(PluginResult.Status.OK.ordinal(), exec("remove", "[\"pin\"]").get(0).getStatus());
        // After removal, both has and remove answer the JSON string "No data available".
        assertEquals("\"No data available\"", exec("has", "[\"pin\"]").get(0).getMessage());
        assertEquals("\"No data available\"", exec("remove", "[\"pin\"]").get(0).getMessage());
        // None of these actions opened a dialog.
        assertNull(dialog());
    }
}
