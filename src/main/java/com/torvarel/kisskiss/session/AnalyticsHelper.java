/*
 * Records a screen view with the Google Analytics tracker held by FlirtApplication. The activity's
 * application must be that class, or the cast throws.
 */
package com.torvarel.kisskiss.session;

import android.app.Activity;

import com.torvarel.kisskiss.FlirtApplication;

public abstract class AnalyticsHelper {

    public static void trackScreen(Activity activity, String screenName)
    {
        FlirtApplication application = (FlirtApplication)activity.getApplication();
        com.google.android.gms.analytics.Tracker tracker = application.getTracker();
        tracker.setScreenName(screenName);
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    }
}
