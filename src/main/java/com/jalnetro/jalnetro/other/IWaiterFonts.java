/*
 * Lazily builds one shared object holding three Typeface objects read from the assets/fonts files.
 * They are created in the constructor on the first get call and reused by every later call.
 * getMediumTypeface is a shortcut through that same instance.
 */
package com.jalnetro.jalnetro.other;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The app's three typefaces, loaded once from assets/fonts and cached.
 */
public class IWaiterFonts {

    private static IWaiterFonts sInstance;

    private final Typeface mDaxCompactRegular;
    private final Typeface mDaxCompactMedium;
    private final Typeface mDaxCompactBold;

    private IWaiterFonts(Context context) {
        mDaxCompactRegular = Typeface.createFromAsset(context.getAssets(), "fonts/DaxCompact-Regular.ttf");
        mDaxCompactMedium = Typeface.createFromAsset(context.getAssets(), "fonts/DaxCompact-Medium.ttf");
        mDaxCompactBold = Typeface.createFromAsset(context.getAssets(), "fonts/DaxCompact-Bold.ttf");
    }

    public static synchronized IWaiterFonts get(Context context) {
        if (sInstance == null) {
            // The constructor is handed the application context and keeps only the typefaces, so
            // the cached instance never holds the caller's activity. createFromAsset throws if a
            // font file is missing, so such a failure surfaces on this first call.
            sInstance = new IWaiterFonts(context.getApplicationContext());
        }
        return sInstance;
    }

    public static Typeface getMediumTypeface(Context context) {
        return get(context).getDaxCompactMedium();
    }

    public Typeface getDaxCompactRegular() {
        return mDaxCompactRegular;
    }

    public Typeface getDaxCompactMedium() {
        return mDaxCompactMedium;
    }

    public Typeface getDaxCompactBold() {
        return mDaxCompactBold;
    }
}
