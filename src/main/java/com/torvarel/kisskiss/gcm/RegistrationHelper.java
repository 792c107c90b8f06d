/*
 * Supplies this install's GCM registration ID and caches it in private SharedPreferences together
 * with the app versionCode it was obtained under. getRegistrationId returns the cached ID at once
 * when it was recorded for the current versionCode, and reports it synchronously to the listener.
 * Otherwise it returns an empty string and starts an AsyncTask that registers with GCM, stores the
 * result and hands it to the listener on the main thread. The listener must therefore be set
 * before getRegistrationId to see either outcome.
 */
package com.torvarel.kisskiss.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.torvarel.kisskiss.FlirtApplication;

import java.io.IOException;

public class RegistrationHelper {
    /**
     * Optional; while null, results are only returned and never reported.
     */
    private RegistrationListener listener=null;

    private Context context;
    /**
     * Shared between getRegistrationId and the background task, which overwrites it when
     * registration succeeds.
     */
    private String registrationId;

    private GoogleCloudMessaging gcm;

    public RegistrationHelper(){
        context = FlirtApplication.getAppContext();

        gcm = GoogleCloudMessaging.getInstance(context);
    }

    public String getRegistrationId(){
        // Returns "" while registration is pending; callers that need the real ID must wait for
        // the listener.
        registrationId = loadRegistrationId();
        if(registrationId.isEmpty()) {
            registerInBackground();
        }
        else {
            if(listener!=null)
                listener.onRegistrationIdReceived(registrationId);
        }
        Log.i("RegistrationId", registrationId.isEmpty() ? "not registered" : "registered");
        return registrationId;
    }

    public void setRegistrationListener(RegistrationListener listener) {
        this.listener = listener;
    }

    private void registerInBackground() {
        AsyncTask<Void,Void,String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void[] objects) {
                try {
                    // register blocks on the network, so it runs in doInBackground.
                    registrationId = gcm.register("YOUR_GCM_SENDER_ID");
                    onRegistrationStored();
                    // Reached only after register succeeds. On IOException the field keeps the ""
                    // from loadRegistrationId, and the listener receives "".
                    storeRegistrationId();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return registrationId;
            }

            @Override
            protected void onPostExecute(String registrationId) {
                // onPostExecute runs on the main thread, so the listener is called there.
                deliverRegistrationId(registrationId);
            }

            protected void deliverRegistrationId(String registrationId) {
                if (listener != null) {
                    listener.onRegistrationIdReceived(registrationId);
                }
            }
        };

        task.execute();
    }

    private void storeRegistrationId() {
        final SharedPreferences prefs = getGcmPreferences();
        int appVersion = getAppVersion();
        Log.i(RegistrationHelper.class.getSimpleName(), "Saving registration id on app version" + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", registrationId);
        editor.putInt("appVersion", appVersion);
        // commit writes synchronously; here it runs on the AsyncTask's background thread.
        editor.commit();
    }

    private void onRegistrationStored(){

    }

    private String loadRegistrationId() {
        final SharedPreferences prefs = getGcmPreferences();
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId == null || registrationId.isEmpty()) {
            Log.i(RegistrationHelper.class.getSimpleName(), "Registration not found.");
            return "";
        }
        // A stored registration ID is dropped when the app version has changed.
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        // The Integer.MIN_VALUE default means an ID saved without a version never matches the
        // current versionCode and is treated as absent.
        int currentVersion = getAppVersion();
        if (registeredVersion != currentVersion) {
            Log.i(RegistrationHelper.class.getSimpleName(), "App version changed.");
            return "";
        }
        return registrationId;
    }

    private int getAppVersion() {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Failing to find the app's own package is treated as fatal.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private SharedPreferences getGcmPreferences() {
        // Preferences file named after this class, private to the app.
        return context.getSharedPreferences(RegistrationHelper.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    public static interface RegistrationListener{
        void onRegistrationIdReceived(String registrationId);
    }
}
