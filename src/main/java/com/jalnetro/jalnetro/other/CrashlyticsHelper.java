package com.jalnetro.jalnetro.other;

import com.crashlytics.android.Crashlytics;

/**
 * Writes breadcrumbs to Crashlytics (a stand-in in this build, see stubs/sdk).
 */
public class CrashlyticsHelper {

    public static void logError(String where, String msg) {
        Crashlytics.log(where + ": " + msg);
    }
}
