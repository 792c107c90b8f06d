/*
 * Holds process-wide state and sets up the app's libraries once per process in onCreate: ads,
 * crash reporting, the Picasso singleton, cookie storage, foreground tracking and the social SDKs.
 * It caches the current profile, loading it lazily from the database and passing every new value
 * to ProfileService, and it keeps the sign-in provider both in memory and in SharedPreferences.
 * While started, a single-thread scheduler asks MatchService for matches; a static field exposes
 * the application context to code without one.
 */
package com.torvarel.kisskiss;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.torvarel.kisskiss.database.DatabaseHelper;
import com.torvarel.kisskiss.models.ProfileModel;
import com.torvarel.kisskiss.models.Provider;
import com.torvarel.kisskiss.services.MatchService;
import com.torvarel.kisskiss.services.ProfileService;
import com.vk.sdk.VKSdk;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import io.fabric.sdk.android.Fabric;
import ru.ok.android.sdk.Odnoklassniki;

public class FlirtApplication extends MultiDexApplication {

    private final Object profileLock = new Object();
    /**
     * volatile makes the unsynchronized read in getProfile see a fully assigned reference from
     * another thread.
     */
    private volatile ProfileModel profile;
    private ScheduledExecutorService scheduler = null;
    private Odnoklassniki okClient = null;
    private Provider provider = Provider.None;
    private static Context appContext;

    public ProfileModel getProfile() {
        // Double-checked locking loads the profile from the database at most once per cached
        // value; if the database returns null, the field stays null and every later call queries
        // again.
        if (profile == null) {
            synchronized(profileLock) {
                if (profile == null)
                    profile = new DatabaseHelper(this).getProfile();
            }
        }
        return profile;
    }

    public void setProfile(ProfileModel profile) {
        synchronized(profileLock) {
            this.profile = profile;
        }

        // After updating the cache, the new profile is sent to ProfileService under the action
        // "action_set_profile".
        Intent profileIntent = new Intent(this, ProfileService.class);
        profileIntent.setAction("action_set_profile");
        profileIntent.putExtra("param_profile", profile);
        startService(profileIntent);
    }

    public Provider getProvider() {
        return provider;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

        // Set up Crashlytics once.
        if (!Fabric.isInitialized()) {
            Fabric.with(this, new Crashlytics());
        }

        Picasso.Builder builder = new Picasso.Builder(getApplicationContext());
        // Integer.MAX_VALUE is passed as the downloader's disk cache size in bytes.
        builder.downloader(new OkHttpDownloader(getApplicationContext(), Integer.MAX_VALUE));

        Picasso client = builder.build();
        client.setIndicatorsEnabled(false);
        client.setLoggingEnabled(false);
        // Picasso accepts a singleton only before Picasso.with has built its default, so this must
        // stay early in startup.
        Picasso.setSingletonInstance(client);

        // getAppContext returns null until this assignment has run.
        FlirtApplication.appContext = getApplicationContext();

        CookieStoreHolder.INSTANCE.initialize(FlirtApplication.appContext);

        registerActivityLifecycleCallbacks(new ForegroundTracker());

        FacebookSdk.sdkInitialize(getApplicationContext());

        okClient = Odnoklassniki.createInstance(this, getString(R.string.ok_app_id), getString(R.string.ok_app_key));

        SharedPreferences sharedPreferences = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Reads the stored provider number and falls back to Provider.None's value when nothing
        // has been saved yet.
        provider = Provider.parseInt(sharedPreferences.getInt(getString(R.string.preference_provider_key), Provider.None.getValue()));

        AppEventsLogger.activateApp(this);

        VKSdk.initialize(getApplicationContext());
    }

    private void scheduleMatchUpdates() {
        // Each call stops the previous executor and creates a new one. Requests start at once and
        // repeat every 60 seconds.
        stopMatchUpdates();
        // A shut-down executor rejects new tasks, so each start needs a fresh one.
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override public void run() {
                Intent intent = new Intent(getApplicationContext(), MatchService.class);
                intent.setAction("action_get_matches");
                // Runs on the scheduler thread; starting a service from there is allowed.
                getApplicationContext().startService(intent);
            }
        }, 0L, 60L, TimeUnit.SECONDS);
    }

    public void startMatchUpdates() {
        scheduleMatchUpdates();
    }
    
    public void stopMatchUpdates() {
        // By default a scheduled executor drops its periodic tasks on shutdown, so the 60-second
        // requests stop. The field is not cleared, so calling this twice just shuts down the same
        // executor again.
        if (scheduler != null) scheduler.shutdown();
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated processes, not on production devices, so this
        // shutdown is not reached on a real device.
        if (scheduler != null) scheduler.shutdown();
        super.onTerminate();
    }

    public static Context getAppContext() {
        return FlirtApplication.appContext;
    }

    /**
     * Synchronizing on the application object keeps two threads from creating two trackers.
     */
    synchronized public Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker("UA-XXXXXXXX-X");
        }

        return tracker;
    }

    private Tracker tracker;

    public void setProvider(Provider provider) {
        this.provider = provider;

        SharedPreferences sharedPreferences = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(getString(R.string.preference_provider_key), provider.getValue());
        // apply writes asynchronously, and the next process reads the value back in onCreate.
        editor.apply();
    }
}
