// Stands for Google Analytics' tracker: sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    /** Sets the screen name (shrunk name as the caller writes it). */
    public void a(String screenName) {
    }

    /** Sends a hit (shrunk name as the caller writes it). */
    public void a(Map<String, String> hit) {
    }
}
