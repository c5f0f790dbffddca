// Stand-in for the analytics library, which is not served here, and for its collection server,
// which can't be had: a tracker's hits are logged and kept in sentHits for a run to read back.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final Logger logger = new Logger();
    private final List<Map<String, String>> sentHits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    public Logger getLogger() {
        return logger;
    }

    /** Every hit sent through a tracker, oldest first. */
    public List<Map<String, String>> getSentHits() {
        return sentHits;
    }

    void record(Map<String, String> hit) {
        Log.i("Analytics", "hit: " + hit);
        sentHits.add(hit);
    }
}
