package com.jalnetro.jalnetro.other;

/**
 * Switches for the demo build (logs in a demo user at start) and the screen-grab mode (selects
 * dishes by itself for store screenshots). Both are off in the shipped build.
 */
public class DemoUtils {

    private static final boolean DEMO = false;
    static final boolean SCREEN_GRAB = false;

    /** How many dishes the screen-grab mode selects in the menu. */
    public static final int SELECTED_DISHES_SCREENGRAB_MAX_NUMBER = 3;
    /** Dishes added so far by the screen-grab mode (counted up by the menu screen). */
    public static int SELECTED_DISHES_NUMBER = 0;

    public static boolean isDemo() {
        return DEMO;
    }
}
