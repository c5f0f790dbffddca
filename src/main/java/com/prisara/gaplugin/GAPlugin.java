/*
 * Bridges JavaScript calls to Google Analytics. execute dispatches on the action name: initGA
 * creates the tracker that every later hit is sent through, setVariable fills the shared custom
 * dimension and metric maps, and trackEvent builds an event or timing hit from its arguments plus
 * those maps, then sends it. initGA must run before trackEvent, since tracker stays null until
 * then. Each recognised branch answers its callback once, with success or with the caught
 * exception's message.
 */
package com.prisara.gaplugin;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

public class GAPlugin extends CordovaPlugin {

    /**
     * Index of the custom dimension that every event hit carries by default; it goes through
     * Integer.valueOf, so it must stay a numeric string.
     */
    static final String WATCH_INFO = "45";
    static final String WATCH_INFO_MESSAGE = "Watch not supported";

    private Tracker tracker;
    /**
     * Custom dimensions keyed by their index as a decimal string, filled and cleared by
     * setVariable and read by both hit builders; a key that is not an integer makes every later
     * hit fail to build.
     */
    private HashMap<String, String> customs_d = new HashMap<String, String>();
    /**
     * Custom metrics in the same form, whose values must also parse as floats; after
     * setVariable("metric", "3", "abc") every later trackEvent fails with NumberFormatException.
     */
    private HashMap<String, String> customs_m = new HashMap<String, String>();
    private Boolean isDebuggable = false;

    /**
     * Builds a timing hit in which the caller's action string serves as the timing variable.
     * Dimensions and metrics from the shared maps go in first and the call's own parameters go in
     * last through setAll, so a raw parameter with the same key overrides them.
     */
    private Map<String, String> buildTiming(String category, String variable, String label, long value, Map<String, String> metrics) {
        HitBuilders.TimingBuilder builder = new HitBuilders.TimingBuilder();

        builder.setCategory(category);
        builder.setLabel(label);
        builder.setValue(value);
        builder.setVariable(variable);

        // add custom dimensions
        for (Map.Entry<String, String> aCustoms_d : customs_d.entrySet()) {
            if (aCustoms_d.getValue().equalsIgnoreCase(""))
                continue;
            // A non-numeric key throws NumberFormatException here, which reaches the catch in
            // execute and becomes an error callback.
            builder.setCustomDimension(Integer.valueOf(aCustoms_d.getKey()), aCustoms_d.getValue());
        }

        // add custom metrics
        for (Map.Entry<String, String> aCustoms_m : customs_m.entrySet()) {
            if (aCustoms_m.getValue().equalsIgnoreCase(""))
                continue;
            builder.setCustomMetric(Integer.valueOf(aCustoms_m.getKey()), Float.valueOf(aCustoms_m.getValue()));
        }

        //extra
        builder.setAll(metrics);

        return builder.build();
    }

    /**
     * Same assembly as buildTiming plus the fixed WATCH_INFO dimension, which is set before the
     * loops so that a customs_d entry under "45", or a raw parameter from metrics, replaces it.
     */
    private Map<String, String> buildEvent(String category, String action, String label, long value, Map<String, String> metrics) {

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        builder.setCategory(category);
        builder.setAction(action);
        builder.setLabel(label);
        builder.setValue(value);

        // Watch info, unless the caller set that dimension
        builder.setCustomDimension(Integer.valueOf(WATCH_INFO), WATCH_INFO_MESSAGE);

        // add custom  parameters
        for (Map.Entry<String, String> aCustoms_d : customs_d.entrySet()) {
            if (aCustoms_d.getValue().equalsIgnoreCase(""))
                continue;
            builder.setCustomDimension(Integer.valueOf(aCustoms_d.getKey()), aCustoms_d.getValue());
        }

        // add custom product parameters metric
        for (Map.Entry<String, String> aCustoms_m : customs_m.entrySet()) {
            if (aCustoms_m.getValue().equalsIgnoreCase(""))
                continue;
            builder.setCustomMetric(Integer.valueOf(aCustoms_m.getKey()), Float.valueOf(aCustoms_m.getValue()));
        }

        //extra
        builder.setAll(metrics);
        return builder.build();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

        // Looked up on every call, although only initGA uses it.
        GoogleAnalytics ga = GoogleAnalytics.getInstance(this.cordova.getActivity());

        if (action.equals("initGA")) {
            try {
                // Tests the FLAG_DEBUGGABLE bit of the application flags; a debug build gets
                // verbose analytics logging and a release build logs errors only.
                isDebuggable = (0 != (cordova.getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
                Log.i(cordova.getActivity().getApplicationContext().getPackageName(), args.getString(0));
                // Get tracker.
                tracker = ga.newTracker(args.getString(0));
                // Set log level
                if (isDebuggable) { // DEBUG build
                    ga.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
                } else { // RELEASE build
                    ga.getLogger().setLogLevel(Logger.LogLevel.ERROR);
                }

                // Add exception handler
                Thread.setDefaultUncaughtExceptionHandler(new
                        ExceptionReporter(tracker, Thread.getDefaultUncaughtExceptionHandler(),
                        this.cordova.getActivity().getApplicationContext()));

                // The second argument, the interval, is only echoed in this message. If it is
                // missing, getInt throws and the caller gets an error, although the tracker and
                // the exception handler above are already set.
                callbackContext.success("initGA - id = " + args.getString(0) + "; interval = " + args.getInt(1) + " seconds");
                return true;
            } catch (Exception e) {
                callbackContext.error(e.getMessage());
                return false;
            }
        } else if (action.equals("exitGA")) {
            try {
                // Releases nothing; the call is only acknowledged.
                callbackContext.success("exitGA");
                return true;
            } catch (Exception e) {
                callbackContext.error(e.getMessage());
                return false;
            }
        } else if (action.equals("trackEvent")) {
            try {

                Log.i(cordova.getActivity().getApplicationContext().getPackageName(), "GA Plugin > " + args.toString());

                // optLong yields 0 when index 4 is missing or not a number, so value defaults to
                // 0.
                long value = 0;
                try {
                    value = args.optLong(4);
                } catch (Exception e) {
                }

                // optString yields an empty string for missing positions, so absent fields are
                // passed on as empty strings rather than failing.
                String category = args.optString(1);
                String action_ = args.optString(2);
                String label = args.optString(3);

                HashMap<String, String> metricsMap = new HashMap<String, String>();

                // The optional object at index 5 is flattened to string values, for example {"x":
                // 7} becomes the entry x -> "7", and later goes in as raw hit parameters.
                if (args.optJSONObject(5) != null) {
                    JSONObject jsonObject = args.optJSONObject(5);

                    Iterator<String> it = jsonObject.keys();
                    while (it.hasNext()) {
                        String n = it.next();
                        metricsMap.put(n, jsonObject.optString(n));
                    }
                }

                Map<String, String> trackerBuilders;
                // Only a first argument of "event", in any case, gives an event hit; every other
                // value gives a timing hit.
                if (args.getString(0).equalsIgnoreCase("event")) {
                    trackerBuilders = buildEvent(category, action_, label, value, metricsMap);
                } else {
                    trackerBuilders = buildTiming(category, action_, label, value, metricsMap);
                }

                Log.i(cordova.getActivity().getApplicationContext().getPackageName(), "Event: " + trackerBuilders);

                // If initGA has not run, tracker is null and this throws NullPointerException,
                // which the catch below reports as an error.
                tracker.send(trackerBuilders);
                callbackContext.success("success");

                return true;
            } catch (Exception e) {
                Log.e(cordova.getActivity().getApplicationContext().getPackageName(), e.toString(), e);
                callbackContext.error(e.getMessage());
                return false;
            }
        } else if (action.equals("setVariable")) {
            try {

                String variableName = args.getString(1);
                // The value is trimmed, so a blank string counts as empty and removes the entry;
                // through this path the maps never hold empty values.
                String variableValue = args.getString(2).trim();
                //Dimension
                if (args.getString(0).trim().equalsIgnoreCase("dimension")) {
                    if (variableValue.equalsIgnoreCase("")) {
                        customs_d.remove(variableName);
                    } else {
                        customs_d.put(variableName, variableValue);
                    }
                    //Metric
                } else if (args.getString(0).trim().equalsIgnoreCase("metric")) {
                    if (variableValue.equalsIgnoreCase("")) {
                        customs_m.remove(variableName);
                    } else {
                        customs_m.put(variableName, variableValue);
                    }
                }

                // A type other than dimension or metric changes nothing but still reports success.
                callbackContext.success("setVariable [" + args.getString(0) + "] passed - index = " + args.getString(1) + "; value = " + args.getString(2));
                return true;
            } catch (Exception e) {
                callbackContext.error(e.getMessage());
                return false;
            }
        }

        // Unknown actions return false without touching the callback, which Cordova reports as an
        // invalid action.
        return false;
    }
}
