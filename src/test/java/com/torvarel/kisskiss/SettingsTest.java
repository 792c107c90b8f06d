/*
 * Drives the search settings screen end to end against the test backend. A user is signed in
 * through MainActivity, and the settings screen is opened from the drawer. Each change made
 * through its controls is checked both on its labels and in the settings the server holds, read
 * through a separate session. Waits use pump, which polls a condition while the app's asynchronous
 * work runs, so most checks wait for the server instead of asserting at once. signInAt,
 * openSettings and foundNames are static and package-visible.
 */
package com.torvarel.kisskiss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.loopj.android.http.AsyncHttpClient;
import com.torvarel.kisskiss.models.ProfileModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class SettingsTest extends AppTest {

    @Test
    public void settingsAreSavedAndUsedByTheNextSearch() {
        MainActivity main = signInAt("ok-vera");
        assertEquals(List.of("Boris"), foundNames(main));
        SettingsActivity settings = openSettings(main);
        // The label only reads 20 - 30 after the stored settings have loaded, so this wait also
        // marks the end of the load.
        pump(() -> "20 - 30".equals(text(settings, R.id.lblShowAgesSelected)));
        assertTrue(((RadioButton) settings.findViewById(R.id.btnSearchMen)).isChecked());
        assertEquals("30 km", text(settings, R.id.lblLimitSearchToSelected));

        settings.findViewById(R.id.btnSearchWomen).performClick();
        // Each change is sent to the server on its own, so the test waits until the stored gender
        // has switched instead of asserting right away.
        pump(() -> savedSettings("ok-vera").path("gender").asText().equals("Female"));
        RangeSeekBar<?> ages = settings.findViewById(R.id.rangeSeekBarId);
        drag(ages, ageX(ages, 30), ageX(ages, 35));
        assertEquals("20 - 35", text(settings, R.id.lblShowAgesSelected));
        pump(() -> savedSettings("ok-vera").path("maximumAge").asInt() == 35);
        // Starting this drag at 20 grabs the lower thumb, so it moves the minimum to 23 and leaves
        // the maximum of 35 set by the drag before.
        drag(ages, ageX(ages, 20), ageX(ages, 23));
        assertEquals("23 - 35", text(settings, R.id.lblShowAgesSelected));
        pump(() -> savedSettings("ok-vera").path("minimumAge").asInt() == 23);
        View radius = settings.findViewById(R.id.barLimitTo);
        // Down, move and up all land at the middle of the bar, so the radius jumps to whatever
        // that point stands for. The test then only requires the label and the server to agree,
        // and the value to exceed the 30 km it started with.
        drag(radius, radius.getWidth() / 2f, radius.getWidth() / 2f);
        pump(() -> text(settings, R.id.lblLimitSearchToSelected)
                .equals(savedSettings("ok-vera").path("radius").asInt() + " km"));
        assertTrue(savedSettings("ok-vera").path("radius").asInt() > 30);

        // Back on the main screen, the drawer's search finds women up to 35.
        settings.finish();
        // Drawer item 2 runs the search again. Executing the pending fragment transactions makes
        // the new result fragment current before its names are read.
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(2);
        main.getSupportFragmentManager().executePendingTransactions();
        pump(() -> !foundNames(main).isEmpty());
        assertEquals(List.of("Anna", "Elena"), foundNames(main));
    }

    @Test
    public void aFailedLoadShowsTheDefaultsForTheOtherGender() {
        MainActivity main = signInAt("fb-boris");
        CookieStoreHolder.INSTANCE.getCookieStore().clear();
        SettingsActivity settings = openSettings(main);
        pump(() -> "18 - 35".equals(text(settings, R.id.lblShowAgesSelected)));
        assertTrue(((RadioButton) settings.findViewById(R.id.btnSearchWomen)).isChecked());
        assertEquals("100 km", text(settings, R.id.lblLimitSearchToSelected));
    }

    @Test
    public void leavingBeforeTheSettingsLoadTakesTheLoadingDialogAlong() throws Exception {
        MainActivity main = signInAt("fb-boris");
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(3);
        // A slow network: the app's requests wait until the user has left.
        AsyncHttpClient client = (AsyncHttpClient) getStatic(ApiClient.class, "asyncClient");
        ExecutorService pool = client.getThreadPool();
        ExecutorService slow = Executors.newSingleThreadExecutor();
        CountDownLatch left = new CountDownLatch(1);
        // The single thread's first task blocks on the latch, so every request the app queues
        // after the swap waits behind it until countDown.
        slow.execute(() -> {
            try {
                left.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        client.setThreadPool(slow);
        try {
            ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, MainDrawerTest.nextStarted()).setup();
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            settings.pause().stop().destroy();

            left.countDown(); // the reply comes to the screen that was left
            // shutdown lets the queued request run to its end, and awaitTermination fails the test
            // if that takes more than 15 seconds.
            slow.shutdown();
            assertTrue(slow.awaitTermination(15, TimeUnit.SECONDS));
            // The reply's callbacks are posted to the main looper, so idling it delivers them to
            // the destroyed screen before the dialog is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(loading.isShowing());
        } finally {
            // The client is static and shared by later tests, so its original pool is put back
            // even when an assertion fails.
            client.setThreadPool(pool);
        }
    }

    /**
     * Fixes the device location in AppConfig before signing in and picks the button from the
     * token's prefix: vk, ok, and anything else gets the Facebook button. It returns only once the
     * first search result shows at least one card, so the token's user must find someone.
     */
    static MainActivity signInAt(String token) {
        Location moscow = new Location("");
        moscow.setLatitude(55.7558);
        moscow.setLongitude(37.6173);
        AppConfig.INSTANCE.setLocation(moscow);
        int button = token.startsWith("vk") ? R.id.vk_login_button : token.startsWith("ok") ? R.id.ok_login_button : R.id.fb_login_button;
        MainActivity main = signIn(button, token);
        pump(() -> !foundNames(main).isEmpty());
        return main;
    }

    static SettingsActivity openSettings(MainActivity main) {
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(3);
        return follow(SettingsActivity.class);
    }

    /** Names on the cards of the search result shown, empty while none is shown. */
    static List<String> foundNames(MainActivity main) {
        List<String> names = new ArrayList<>();
        Fragment result = main.getSupportFragmentManager().findFragmentByTag("fragment_tag_search_result");
        if (result != null) {
            // The names come from the ProfileModel list in the fragment's arguments, not from its
            // views.
            for (Object profile : result.getArguments().getParcelableArrayList("arg_profilemodellist")) {
                names.add(((ProfileModel) profile).getName());
            }
        }
        return names;
    }

    private static String text(SettingsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Maps an age to an x position, assuming ages 18 to 55 laid out linearly between insets of 12
     * dp on each side. For example, on a 400 px bar at density 1, age 30 gives 12 + 12 / 37 * 376,
     * about 134.
     */
    private static float ageX(RangeSeekBar<?> bar, int age) {
        float radius = 12 * bar.getResources().getDisplayMetrics().density;
        return radius + (age - 18) / 37f * (bar.getWidth() - 2 * radius);
    }

    private static void drag(View view, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /** The settings that the server holds for the user of this token, read in a session of its own. */
    private JsonNode savedSettings(String token) {
        // The first two characters of the token give its network, since the tokens here begin with
        // vk, ok or fb.
        return new Peer(token.substring(0, 2), token).json("GET", "user/settings", null);
    }
}
