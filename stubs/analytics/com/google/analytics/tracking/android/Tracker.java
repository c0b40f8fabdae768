// Stand-in for the Google Analytics for Android SDK tracker (not available here): keeps the
// fields set on it and logs each sent hit, with those fields, instead of sending it.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    private final Map<String, String> fields = new TreeMap<String, String>();

    Tracker(String trackingId) {
        fields.put("&tid", trackingId);
    }

    public synchronized void set(String key, String value) {
        fields.put(key, value);
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> all = new TreeMap<String, String>(fields);
        all.putAll(hit);
        Log.i("Analytics", "hit " + all);
    }
}
