/*
 * Cordova plugin that answers "getState" with "active" or "background", based on whether this
 * app's process is foreground. Any other action gets an ERROR result, yet execute still returns
 * true, so Cordova treats every action as handled.
 */
package com.prisara.appstate;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class AppState extends CordovaPlugin {
    protected static final String TAG = "AppState";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.i(TAG, "Executing action: " + action);
        if( action.equals("getState") ) {
            // Holds exactly one of two strings; the empty initial value is always overwritten
            // before sending.
            String state = "";
            if( this.isForeground() ) {
                state = "active";
            } else {
                state = "background";
            }
            PluginResult result = new PluginResult(PluginResult.Status.OK, state);
            callbackContext.sendPluginResult(result);
            return true;
        } else {
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Not a valid action");
            callbackContext.sendPluginResult(result);
            return true;
        }
    }

    /**
     * Finds this app's entry by comparing each running process name with the package name, so a
     * process whose name differs from the package is never matched; returns false when no entry
     * matches.
     */
    private boolean isForeground(){
        Context context = cordova.getActivity().getApplicationContext();
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

        // The app counts as "active" only while this app's process runs in the foreground.
        for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
            if (process.processName.equals(context.getPackageName())) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }
}
