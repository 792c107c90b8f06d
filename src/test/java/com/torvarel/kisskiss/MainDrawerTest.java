/*
 * Checks the navigation drawer of the main screen: the own photo in its first row, the profile and
 * settings items, the Up button back to the search, the drawer after the activity is recreated,
 * and the toolbar badge of matches with updates. drawerItem opens the drawer through the toolbar's
 * navigation button and draws frames until the slide ends, because only then is the list shown and
 * clickable. navigationButton finds that button as the toolbar's ImageButton child. nextStarted
 * reads the next activity the application was asked to start.
 */
package com.torvarel.kisskiss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvarel.kisskiss.my_profile.MyProfileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class MainDrawerTest extends AppTest {
    @Test
    public void drawerShowsTheOwnPhotoAndOpensTheOwnProfileAndTheSettings() {
        MainActivity main = MatchSearchTest.searchAs("fb-boris");
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Waits until the own photo in row 0 has loaded as a bitmap.
        pump(() -> ((ImageView) drawer.getChildAt(0).findViewById(R.id.personImage)).getDrawable() instanceof BitmapDrawable);
        assertEquals("1.0(1)", ((TextView) main.findViewById(R.id.version_info)).getText().toString());

        drawerItem(main, 1); // Profile
        pump(() -> MatchSearchTest.shown(main) instanceof ProfileFragment);
        assertEquals("Boris (27)", ((TextView) main.findViewById(R.id.nameAge)).getText().toString());
        // The own profile hides the like button.
        assertFalse(main.findViewById(R.id.like_btn).isShown());
        Toolbar toolbar = main.findViewById(R.id.main_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_profile_edit, 0);
        // The edit action starts the own profile editor.
        assertEquals(MyProfileActivity.class.getName(), nextStarted().getComponent().getClassName());

        // In the profile the same toolbar button goes back instead of opening the drawer, and the
        // search brings back the matches item.
        navigationButton(main).performClick(); // Up
        pump(() -> MatchSearchTest.shown(main) instanceof MatchSearchFragment);
        assertTrue(toolbar.getMenu().findItem(R.id.action_matches_list).isVisible());

        drawerItem(main, 3); // Settings
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void theDrawerWorksOnAScreenRecreatedFromItsSavedState() {
        MainActivity first = MatchSearchTest.searchAs("fb-boris");
        // A second activity is built from the first one's intent and then recreated, so its drawer
        // has to work again after the rebuild.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, first.getIntent()).setup();
        controller.recreate(); // as after a rotation
        drawerItem(controller.get(), 3); // Settings
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void badgeCountsTheMatchesWithUpdatesAndOpensTheChat() {
        MainActivity main = signIn(R.id.fb_login_button, "fb-elena"); // matched with Dmitry in the seed
        TextView badge = main.findViewById(R.id.nav_lips_count);
        // The badge is filled after sign-in, so its text is awaited.
        pump(() -> "1".equals(badge.getText().toString()));
        assertTrue(badge.isShown());

        ((View) badge.getParent()).performClick();
        assertEquals(ChatActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** Opens the drawer with the toolbar's button, drawing frames for its slide, and taps the item. */
    static void drawerItem(MainActivity main, int position) {
        DrawerLayout layout = main.findViewById(R.id.drawer_layout);
        navigationButton(main).performClick();
        // The bitmap has the layout's size, so each draw covers the whole window.
        Canvas canvas = new Canvas(Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888));
        // Each pass moves the main looper on by 16 ms and draws one frame; at most 60 frames, 960
        // ms, are tried before the list is checked.
        for (int frame = 0; frame < 60 && !layout.isDrawerOpen(main.findViewById(R.id.drawer_view)); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            main.getWindow().getDecorView().draw(canvas);
        }
        ListView drawer = main.findViewById(R.id.left_drawer);
        assertTrue(drawer.isShown());
        // The item id passed is 0; the click goes by position.
        drawer.performItemClick(drawer.getChildAt(position), position, 0);
    }

    static View navigationButton(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.main_toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) return toolbar.getChildAt(i);
        }
        throw new AssertionError("the toolbar has no navigation button");
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
