/*
 * Checks that AppState's getState follows the importance in the process list returned by
 * Robolectric's ActivityManager shadow, and that an unknown action is answered with an error
 * message.
 */
package com.prisara.appstate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import com.prisara.paychextlo.Host;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStateTest {

    /**
     * Builds a process entry with only a name and an importance set.
     */
    private static ActivityManager.RunningAppProcessInfo process(String name, int importance) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = name;
        info.importance = importance;
        return info;
    }

    @Test
    public void getStateFollowsTheImportanceOfTheAppsProcess() throws Exception {
        Host host = new Host();
        ActivityManager am = (ActivityManager) host.activity.getSystemService(Context.ACTIVITY_SERVICE);
        int foreground = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // Both entries are in the foreground, and the second one carries the app's own process
        // name.
        shadowOf(am).setProcesses(Arrays.asList(process("other", foreground), process("com.prisara.paychextlo", foreground)));
        assertEquals("\"active\"", host.exec("AppState", "getState", "[]").get(0).getMessage());

        // in the background the list holds only the app's own process, no longer in the foreground
        shadowOf(am).setProcesses(Arrays.asList(process("com.prisara.paychextlo", ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED)));
        assertEquals("\"background\"", host.exec("AppState", "getState", "[]").get(0).getMessage());

        // getStatus is not one of the plugin's actions, so the answer is the "Not a valid action"
        // message.
        assertEquals("\"Not a valid action\"", host.exec("AppState", "getStatus", "[]").get(0).getMessage());
    }
}
