// Stands for Google Play services' fused location: hands on to Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

        /** The newest last known location of the enabled providers, or null. */
        public Location getLastLocation(GoogleApiClient client) {
            // Unlike the fused provider, this picks the newest last known fix among the enabled
            // providers by its time, whatever its accuracy.
            LocationManager manager = manager(client);
            Location best = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime()))
                    best = location;
            }
            return best;
        }

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            android.location.LocationListener forward = listener::onLocationChanged;
            listeners.put(listener, forward);
            LocationManager manager = manager(client);
            // Each enabled provider delivers its own updates, so one listener can get fixes from
            // several providers instead of one fused stream. The request's priority and fastest
            // interval are ignored, and callbacks always run on the main looper.
            for (String provider : manager.getProviders(true))
                manager.requestLocationUpdates(provider, request.getInterval(), 0, forward, Looper.getMainLooper());
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forward = listeners.remove(listener);
            if (forward != null)
                manager(client).removeUpdates(forward);
        }

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }
}
