// Stands for Google Cloud Messaging: a random registration id kept per install, and push messages handed to the app as intents.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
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
        return id;
    }

    /** "gcm" for a push message, unless the intent names another type in "message_type". */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : "gcm";
    }

    /** Delivers a push message with the given data to the app's service for com.google.android.c2dm.intent.RECEIVE. */
    public static void deliver(Context context, Bundle data) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName()).putExtras(data);
        ServiceInfo service = context.getPackageManager().resolveService(intent, 0).serviceInfo;
        context.startService(intent.setClassName(service.packageName, service.name));
    }
}
