/*
 * Covers the card search of the main screen: which users the server returns for Boris's place and
 * settings, dragging and tapping cards, liking and reporting from a profile, and what is shown
 * when the location is denied or off or the search fails. Each test places the device through the
 * shadow location manager, signs in and waits until the fragment container holds the card fragment
 * or the not found fragment. The card fragment's view holds the buttons first and then the cards,
 * with the last child drawn on top, and frontCard and the index checks rely on that order. drag
 * and tap send made-up touch events to a card, and drag then moves the looper on so the card's
 * release can finish.
 */
package com.torvarel.kisskiss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

public class MatchSearchTest extends AppTest {
    @Test
    public void searchAsksForTheLocationAndShowsNearbyUsersWhoFitTheSettings() {
        MainActivity main = signIn(R.id.fb_login_button, "fb-boris");
        // Answers the prompt as granted before any location exists, so the search has to wait for
        // the simulated update.
        answerPermission(main, PackageManager.PERMISSION_GRANTED);
        // No fix is known yet: the search waits for one update.
        shadowOf(locationManager()).simulateLocation(location(55.7602, 37.6253));
        pump(() -> shown(main) instanceof MatchSearchFragment);

        // Boris looks for women of 20 to 30 within 25 km: Anna (700 m) before Vera; not Elena (33).
        View front = frontCard(main);
        assertEquals("Anna (24)", text(front, R.id.personName));
        // Distances are shown in whole kilometres: Anna's 700 m shows as 1 км.
        assertEquals("1 км", text(front, R.id.text_profile_distance));
        assertEquals("2", text(front, R.id.text_profile_photos));
        ViewGroup cards = (ViewGroup) shown(main).getView();
        // Only two cards are stacked, so child 1 is Vera behind Anna.
        assertEquals(3, cards.getChildCount()); // the buttons and two cards
        assertEquals("Vera (22)", text(cards.getChildAt(1), R.id.personName));
        assertEquals("3 км", text(cards.getChildAt(1), R.id.text_profile_distance));
        ImageView photo = front.findViewById(R.id.personImage);
        // Waits for the bitmap, so the photo's height is final before positions are compared.
        pump(() -> photo.getDrawable() instanceof BitmapDrawable);
        int[] photoAt = new int[2], buttonAt = new int[2];
        photo.getLocationOnScreen(photoAt);
        main.findViewById(R.id.btnPlus).getLocationOnScreen(buttonAt);
        // Index 1 of a screen location is the vertical coordinate.
        assertTrue("the like button shows below the photo", buttonAt[1] > photoAt[1] + photo.getHeight());
    }

    @Test
    public void draggedLikeOfSomeoneWhoLikesBackOpensTheMatchAndShowsOnTheBadge() {
        MainActivity main = searchAs("fb-boris");
        assertEquals(View.INVISIBLE, main.findViewById(R.id.nav_lips_count).getVisibility());
        View anna = frontCard(main);
        drag(anna, 30); // not past a quarter of the screen: back to its slot
        assertEquals("Anna (24)", text(frontCard(main), R.id.personName));
        assertEquals(20, anna.getX(), 1); // slot 0 at 20 dp
        View vera = ((ViewGroup) shown(main).getView()).getChildAt(1);
        drag(vera, 150); // a card behind the front one always goes back to its slot
        assertEquals(25, vera.getX(), 1);
        assertEquals(20, anna.getX(), 1);
        assertEquals("Anna (24)", text(frontCard(main), R.id.personName));

        drag(anna, 150); // the server pushes the match to Boris's device
        // The main screen finishes and hands over to the match screen.
        pump(main::isFinishing);
        MatchActivity match = follow(MatchActivity.class);
        assertEquals("You and Anna like each other", ((TextView) match.findViewById(R.id.like_each_other)).getText().toString());
        match.findViewById(R.id.continue_search).performClick();
        MainActivity again = follow(MainActivity.class);
        // Back on a new main screen, the badge shows the one new match.
        pump(() -> "1".equals(((TextView) again.findViewById(R.id.nav_lips_count)).getText().toString()));
        assertTrue(again.findViewById(R.id.nav_lips_count).isShown());

        // The search runs again and the server leaves out whom Boris rated.
        pump(() -> shown(again) instanceof MatchSearchFragment && text(frontCard(again), R.id.personName).equals("Vera (22)"));
        // Disliking Vera, the last candidate, leaves nobody to show.
        again.findViewById(R.id.btnMinus).performClick();
        pump(() -> shown(again) instanceof NotFoundFragment);
    }

    @Test
    public void likeAndReportInTheProfileGoBackToTheCards() {
        MainActivity main = searchAs("fb-boris");
        // The info button opens the profile of the front card, Anna.
        main.findViewById(R.id.btnInfo).performClick();
        pump(() -> shown(main) instanceof ProfileFragment);
        assertEquals("Anna (24)", ((TextView) main.findViewById(R.id.nameAge)).getText().toString());
        // Anna has two photos, one pager page each, so the page indicator shows.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
        assertTrue(main.findViewById(R.id.indicator).isShown());
        Toolbar toolbar = main.findViewById(R.id.main_toolbar);
        // The matches item is hidden while a profile is shown and comes back with the cards.
        assertFalse(toolbar.getMenu().findItem(R.id.action_matches_list).isVisible());

        main.findViewById(R.id.like_btn).performClick();
        pump(() -> shown(main) instanceof MatchSearchFragment && text(frontCard(main), R.id.personName).equals("Vera (22)"));
        assertTrue(toolbar.getMenu().findItem(R.id.action_matches_list).isVisible());

        // A tap with no move opens the profile of the front card, now Vera.
        tap(frontCard(main));
        pump(() -> shown(main) instanceof ProfileFragment);
        toolbar.getMenu().performIdentifierAction(R.id.action_report_user, 0);
        pump(() -> shown(main) instanceof NotFoundFragment);
        // Boris (id 2) reports Vera (id 3); this toolbar report stores its reason as the text
        // Inappropriate, not as a number as in ChatTest.
        assertTrue(server.reports().contains("Report[byUserId=2, userId=3, reason=Inappropriate]"));
    }

    @Test
    public void deniedPermissionSearchesAtZeroZero() {
        // A last known location is set, but with the permission denied the search runs at 0,0 and
        // finds nobody.
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(55.7602, 37.6253));
        MainActivity main = signIn(R.id.fb_login_button, "fb-boris");
        answerPermission(main, PackageManager.PERMISSION_DENIED);
        pump(() -> shown(main) instanceof NotFoundFragment);
        // Child 1 of the not found view is its message text.
        TextView message = (TextView) ((ViewGroup) shown(main).getView()).getChildAt(1);
        assertEquals(main.getString(R.string.nobody_found), message.getText().toString());
    }

    @Test
    public void locationOffSearchesAtZeroZeroUnlessTheAppConfigHoldsALocation() {
        shadowOf(locationManager()).setLocationEnabled(false);
        MainActivity main = searchAs("fb-boris");
        assertTrue(shown(main) instanceof NotFoundFragment);

        // With the device location off, a location stored in the app config is used instead; it
        // lies under a kilometre from Anna, so 0 км is shown.
        AppConfig.INSTANCE.setLocation(location(55.7558, 37.6173));
        MainDrawerTest.drawerItem(main, 2); // Search
        pump(() -> shown(main) instanceof MatchSearchFragment);
        assertEquals("Anna (24)", text(frontCard(main), R.id.personName));
        assertEquals("0 км", text(frontCard(main), R.id.text_profile_distance));

        server.stop(); // a search that fails ends as one that finds nobody
        MainDrawerTest.drawerItem(main, 2);
        // Runs the fragment change at once, so the fragment shown while the search runs can be
        // checked before the failure replaces it.
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(shown(main) instanceof MatchSearchFragment2);
        pump(() -> shown(main) instanceof NotFoundFragment);
    }

    /** Signs in with the location permission granted and the device at Boris's place; waits for the outcome. */
    static MainActivity searchAs(String token) {
        // The permission is granted up front, so no prompt is shown and the search can use the
        // last known location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(55.7602, 37.6253));
        MainActivity main = signIn(R.id.fb_login_button, token);
        // Returns with either outcome, so callers check which fragment is shown.
        pump(() -> shown(main) instanceof MatchSearchFragment || shown(main) instanceof NotFoundFragment);
        return main;
    }

    /** Answers the permission prompt as the user would. */
    static void answerPermission(MainActivity main, int result) {
        // Reads the last permission request the activity made, which must be for fine location.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // Only a grant changes the application's permissions; a denial only passes the result on.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
    }

    static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Without this the fix would carry time 0.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The card drawn on top. */
    static View frontCard(MainActivity main) {
        ViewGroup cards = (ViewGroup) shown(main).getView();
        return cards.getChildAt(cards.getChildCount() - 1);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Drags the card sideways by dx pixels and lets go. */
    static void drag(View card, float dx) {
        // The finger goes down at x 100, moves by dx after 200 ms and is lifted back at x 100
        // after 400 ms.
        long now = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_MOVE, 100 + dx, 100, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(now, now + 400, MotionEvent.ACTION_UP, 100, 100, 0));
        // 500 ms of looper time let the card move back to its slot or away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static void tap(View card) {
        // Down and up at one point 50 ms apart with no move make a tap; no looper time is run
        // afterwards.
        long now = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
    }
}
