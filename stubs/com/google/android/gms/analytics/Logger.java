// Stand-in for the analytics library's logger (see GoogleAnalytics): it keeps the level it is given.
package com.google.android.gms.analytics;

public class Logger {
    public static class LogLevel {
        public static final int VERBOSE = 0;
        public static final int ERROR = 3;
    }

    private int logLevel = LogLevel.ERROR;

    public void setLogLevel(int level) {
        logLevel = level;
    }
}
