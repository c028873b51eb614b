package com.jalnetro.jalnetro.other;

import android.content.Context;
import android.os.Bundle;

/**
 * Screen and event analytics. Google Analytics and Firebase are not part of this build, so the
 * hits are written to the log.
 */
public class AnalyticsHelper {

    private static final String TAG = "Analytics";
    private static AnalyticsHelper sInstance;

    public static synchronized AnalyticsHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AnalyticsHelper();
        }
        return sInstance;
    }

    public void sendScreenName(String screenName) {
        IWLogs.d(TAG, "screen: " + screenName);
    }

    public void logEvent(String category, String action, String label) {
        IWLogs.d(TAG, "event: " + category + " / " + action + " / " + label);
    }

    public void logEvent(String name, Bundle params) {
        IWLogs.d(TAG, "event: " + name + " " + params);
    }
}
