package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric SDK's entry point, which no registry serves. with() starts nothing: the
 * kits it is given (e.g. the Crashlytics stand-in) are dropped.
 */
public class Fabric {

    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
