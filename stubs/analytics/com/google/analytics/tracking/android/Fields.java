// Stand-in for the Google Analytics for Android SDK field names (not available here).
package com.google.analytics.tracking.android;

public class Fields {

    public static String customDimension(int index) {
        return "&cd" + index;
    }
}
