package com.jalnetro.jalnetro.other;

import android.util.Log;

/**
 * Thin wrappers around android.util.Log, so every log line of the app goes through one place.
 */
public class IWLogs {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }
}
