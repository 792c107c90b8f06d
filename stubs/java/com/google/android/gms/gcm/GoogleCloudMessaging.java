// Stands for Google Cloud Messaging: a random registration id kept per install, and GCM's send call,
// which hands a push to the app in this process that holds the registration id, as an intent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GoogleCloudMessaging {
    /** The apps of this process, by the registration id that each was given. */
    private static final Map<String, Context> devices = new ConcurrentHashMap<>();

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        SharedPreferences prefs = context.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
        String id = prefs.getString("registration_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("registration_id", id).commit();
        }
        devices.put(id, context);
        return id;
    }

    /** "gcm" for a push message, unless the intent names another type in "message_type". */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : "gcm";
    }

    /**
     * GCM's send call: hands the data (strings, as GCM carries them) to the app that holds the
     * registration id, on its main thread, as a device receives a push. With no such app here the
     * push is dropped, as GCM drops one for a device that is away.
     */
    public static void send(String registrationId, Map<String, String> data) {
        Context context = registrationId == null ? null : devices.get(registrationId);
        if (context == null) return;
        Bundle bundle = new Bundle();
        data.forEach(bundle::putString);
        new Handler(context.getMainLooper()).post(() -> deliver(context, bundle));
    }

    /** Delivers a push message with the given data to the app's service for com.google.android.c2dm.intent.RECEIVE. */
    public static void deliver(Context context, Bundle data) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName()).putExtras(data);
        ServiceInfo service = context.getPackageManager().resolveService(intent, 0).serviceInfo;
        context.startService(intent.setClassName(service.packageName, service.name));
    }
}
