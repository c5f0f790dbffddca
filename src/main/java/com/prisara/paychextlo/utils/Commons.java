/*
 * Logging helpers that always write to logcat under one tag and, while doLog is on, also append a
 * line to the file kept by FileUtils.
 */
package com.prisara.paychextlo.utils;

import android.util.Log;

import java.util.Date;

public class Commons {
    public static boolean doLog = false;

    public static final String TAG = "com.prisara.paychextlo";

    public static void info(String message){
        Log.i(TAG, message);
        toFile("I", message);
    }

    public static void error(String message){
        Log.e(TAG, message);
        toFile("E", message);
    }

    /**
     * The throwable's stack trace goes only to logcat; the file line holds the message alone.
     */
    public static void error(String message, Throwable e){
        Log.e(TAG, message, e);
        toFile("E", message);
    }

    public static void debug(String message){
        Log.d(TAG, message);
        toFile("D", message);
    }

    public static void toFile(String level, String message){
        if (doLog){
            long currentTimestamp = new Date().getTime();
            // The line format is "(E) <epoch millis> - message".
            String log = "(" + level + ") " + currentTimestamp + " - " + message;
            FileUtils.logToFile(log);
        }
    }
}
