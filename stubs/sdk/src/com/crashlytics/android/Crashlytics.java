package com.crashlytics.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Fabric's Crashlytics kit, which no registry serves. Nothing is sent anywhere: the
 * messages and exceptions it is given are kept, in order, in a list that getLog() returns.
 */
public class Crashlytics {

    private static final List<Object> LOG = new ArrayList<>();

    public static void log(String msg) {
        LOG.add(msg);
    }

    public static void logException(Throwable throwable) {
        LOG.add(throwable);
    }

    /**
     * The logged Strings and Throwables, oldest first.
     */
    public static List<Object> getLog() {
        return LOG;
    }
}
