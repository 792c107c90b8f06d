// Stands for Google Analytics' hit builders (HitBuilders), kept under the shrunk names the caller writes.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class b_2 {
    /** The screen view builder; a() builds the hit. */
    public static class b_3 {
        public Map<String, String> a() {
            return new HashMap<>();
        }
    }
}
