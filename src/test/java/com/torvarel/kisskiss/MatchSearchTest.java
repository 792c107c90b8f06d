package com.torvarel.kisskiss;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MatchSearchTest extends AppTest {
    @Test
    public void explore() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        System.out.println("enabled " + lm.isLocationEnabled() + " providers " + lm.getProviders(true));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.7602); here.setLongitude(37.6253); here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        MainActivity main = signIn(R.id.fb_login_button, "fb-boris");
        try {
            pump(() -> main.getSupportFragmentManager().findFragmentByTag("fragment_tag_search_result") != null
                    || main.getSupportFragmentManager().findFragmentByTag("fragment_tag_search_result_not_found") != null);
        } finally {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) System.out.println("frag " + f);
            System.out.println("perm " + shadowOf(main).getLastRequestedPermission());
        }
    }
}
