// Stand-in for the Google Analytics for Android SDK entry point (not available here): hands out
// one local Tracker per tracking id; nothing leaves the machine.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;
    private final Map<String, Tracker> trackers = new HashMap<String, Tracker>();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public synchronized Tracker getTracker(String trackingId) {
        Tracker t = trackers.get(trackingId);
        if (t == null) trackers.put(trackingId, t = new Tracker(trackingId));
        return t;
    }
}
