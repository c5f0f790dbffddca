/*
 * Routes Cordova plugin actions to methods on the host activity through reflection. execute stores
 * the callback in a field, then passes "enableLog" and "setWaitTime" their first argument, and
 * calls any other action name as a no-argument method. Each helper reports success, or the
 * exception text as an error, through that callback.
 */
package net.prisara.utils;

import android.util.Log;

import java.lang.reflect.Method;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class PaychexUtilsPlugin extends CordovaPlugin {

    /**
     * Replaced on every execute call, so each helper must run before the next call sets it.
     */
    private CallbackContext cId;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackId) throws JSONException {
        this.cId = callbackId;
        Log.i(cordova.getActivity().getPackageName(), "Action: " + action);

        if (action.equalsIgnoreCase("enableLog")) {
            // optBoolean gives false when the argument is missing.
            enableLog(args.optBoolean(0));
        } else if (action.equalsIgnoreCase("setWaitTime")) {
            // optLong gives 0 when the argument is missing.
            setWaitTime(args.optLong(0));
        } else {
            callWithNoParams(action);
        }

        // Returning true means an unknown action comes back through the error callback rather than
        // as an invalid action.
        return true;
    }

    // Invokes the host activity's no-argument method named by the action.
    private void callWithNoParams(String action) {
        Class[] parms = {};
        try {
            // getDeclaredMethod searches only the activity's own class, so inherited methods are
            // not found.
            Method m = cordova.getActivity().getClass().getDeclaredMethod(action, parms);
            m.invoke(cordova.getActivity());
            cId.success();
        } catch (Exception e) {
            e.printStackTrace();
            cId.error(e.toString());
        }
    }

    private void setWaitTime(long waitTime) {
        Class[] parms = {long.class};
        try {
            Method m = cordova.getActivity().getClass().getDeclaredMethod("setWaitTime", parms);
            m.invoke(cordova.getActivity(), waitTime);
            cId.success();
        } catch (Exception e) {
            e.printStackTrace();
            cId.error(e.toString());
        }
    }

    private void enableLog(boolean enableLog) {
        Class[] parms = {boolean.class};
        try {
            Method m = cordova.getActivity().getClass().getDeclaredMethod("enableLog", parms);
            m.invoke(cordova.getActivity(), enableLog);
            cId.success();
        } catch (Exception e) {
            e.printStackTrace();
            cId.error(e.toString());
        }
    }

}
