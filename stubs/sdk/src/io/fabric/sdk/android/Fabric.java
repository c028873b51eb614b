package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Fabric SDK's entry point, which no registry serves. with() only keeps the kits it
 * is given (e.g. the Crashlytics stand-in); getKits() returns them.
 */
public class Fabric {

    private static List<Object> kits = Collections.emptyList();

    public static Fabric with(Context context, Object... kits) {
        Fabric.kits = Arrays.asList(kits);
        return new Fabric();
    }

    /**
     * The kits of the last with() call; empty before it.
     */
    public static List<Object> getKits() {
        return kits;
    }
}
