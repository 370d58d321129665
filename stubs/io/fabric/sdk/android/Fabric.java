/*
 * Stand-in for Fabric: not served by any registry; only the members this app calls. Nothing is
 * reported anywhere: with() only sets up the one Fabric instance.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric singleton;

    private Fabric() {
    }

    /**
     * Sets up Fabric once; later calls return the first instance.
     */
    public static synchronized Fabric with(Context context, Object... kits) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        if (singleton == null) {
            singleton = new Fabric();
        }
        return singleton;
    }
}
