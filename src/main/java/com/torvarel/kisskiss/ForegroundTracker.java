/*
 * Counts activity start and stop callbacks in static fields shared by every instance, so
 * isInForeground can be called statically once an instance is registered as the application's
 * lifecycle callbacks.
 */
package com.torvarel.kisskiss;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

    private static int resumedCount = 0;
    private static int pausedCount = 0;
    private static int startedCount = 0;
    private static int stoppedCount = 0;

    /**
     * Compares the two counters: after two starts and one stop, 2 > 1 gives true; after the second
     * stop, 2 > 2 gives false.
     */
    public static boolean isInForeground(){
        return startedCount > stoppedCount;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ++resumedCount;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ++pausedCount;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ++startedCount;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ++stoppedCount;
    }
}
