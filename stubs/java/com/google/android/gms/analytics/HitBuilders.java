// Stands for Google Analytics' hit builders.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            return new HashMap<>();
        }
    }
}
