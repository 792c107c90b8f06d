// Stands for Fabric: remembers that it was set up, and does nothing else.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static boolean initialized;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void with(Context context, Object... kits) {
        initialized = true;
    }
}
