package com.torvarel.kisskiss;

import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Checks that Google Play services are usable on the device. When they are not but the user can
 * fix it, the services' own dialog is shown.
 */
public abstract class PlayServices {

    public static boolean isAvailable(Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // 9000 is the request code the resolution result is returned with.
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 9000).show();
            }
            return false;
        }
        return true;
    }
}
