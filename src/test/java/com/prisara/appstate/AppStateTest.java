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

    private static ActivityManager.RunningAppProcessInfo process(String name) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = name;
        return info;
    }

    @Test
    public void getStateFollowsTheFirstRunningProcess() throws Exception {
        Host host = new Host();
        ActivityManager am = (ActivityManager) host.activity.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Arrays.asList(process("com.prisara.paychextlo"), process("other")));
        assertEquals("\"active\"", host.exec("AppState", "getState", "[]").get(0).getMessage());

        shadowOf(am).setProcesses(Arrays.asList(process("other"), process("com.prisara.paychextlo")));
        assertEquals("\"background\"", host.exec("AppState", "getState", "[]").get(0).getMessage());

        assertEquals("\"Not a valid action\"", host.exec("AppState", "getStatus", "[]").get(0).getMessage());
    }
}
