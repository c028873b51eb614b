package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Fabric's Crashlytics kit, which no registry serves. Nothing is sent anywhere: the
 * messages it is given go to the device log.
 */
public class Crashlytics {

    public static void log(String msg) {
        Log.w("Crashlytics", msg);
    }
}
