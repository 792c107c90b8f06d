package com.torvarel.kisskiss.session;

import android.app.Activity;

import com.torvarel.kisskiss.FlirtApplication;

public abstract class AnalyticsHelper {

    /**
     * The activity's application must be a FlirtApplication; any other class throws
     * ClassCastException.
     */
    public static void trackScreen(Activity activity, String screenName)
    {
        FlirtApplication application = (FlirtApplication)activity.getApplication();
        com.google.android.gms.analytics.Tracker tracker = application.getTracker();
        tracker.a(screenName);
        tracker.a(new com.google.android.gms.analytics.b_2.b_3().a());
    }
}
