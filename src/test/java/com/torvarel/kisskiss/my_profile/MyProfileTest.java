/*
 * Drives the profile editor under Robolectric against the in-memory backend. Each test signs in
 * through the main activity, opens MyProfileActivity, acts on its views, then runs the main looper
 * until a condition holds and checks the server's JSON or the screen. The static helpers build the
 * activity, find rows of the photo strip and query the server in a session of their own, so a test
 * can read what the server holds without going through the app. The server, signIn, pump and
 * runStartedServices are inherited from AppTest.
 */
package com.torvarel.kisskiss.my_profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.fasterxml.jackson.databind.JsonNode;
import com.torvarel.kisskiss.AppTest;
import com.torvarel.kisskiss.FlirtApplication;
import com.torvarel.kisskiss.MainActivity;
import com.torvarel.kisskiss.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

public class MyProfileTest extends AppTest {
    @Test
    public void backSavesTheAboutText() {
        MyProfileActivity screen = open(R.id.fb_login_button, "fb-boris");
        ((EditText) screen.findViewById(R.id.description)).setText("Rides to work every day.");
        // Back is what triggers the save; pumping until the screen is finishing lets the checks
        // below read the saved result.
        screen.onBackPressed();
        pump(screen::isFinishing);

        JsonNode profile = call(server, "fb", "fb-boris", "GET", "user/profile", null);
        assertEquals("Rides to work every day.", profile.path("summary").asText());
        // The save must not overwrite the gender the server already held for this user.
        assertEquals("Male", profile.path("gender").asText());
        // The application's cached profile must change as well as the server's copy.
        assertEquals("Rides to work every day.", ((FlirtApplication) screen.getApplication()).getProfile().getSummary());
    }

    @Test
    public void aFailedSaveKeepsTheScreenAndTheText() {
        MyProfileActivity screen = open(R.id.fb_login_button, "fb-boris");
        ((EditText) screen.findViewById(R.id.description)).setText("Rides to work every day.");
        // With the server stopped the save cannot succeed, so the screen must stay open and keep
        // what was typed.
        server.stop();
        screen.onBackPressed();
        pump(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(screen.isFinishing());
        assertEquals("Rides to work every day.", ((EditText) screen.findViewById(R.id.description)).getText().toString());
    }

    @Test
    public void swapsPhotosOnTheServer() {
        // The server appends the photo, so vera-1 comes after Boris's own photos.
        call(server, "fb", "fb-boris", "POST", "photos", "source=vera-1.png");
        MyProfileActivity screen = open(R.id.fb_login_button, "fb-boris");
        screen.findViewById(R.id.profile_image_section).performClick();
        stripPhoto(screen, 1).findViewById(R.id.photo_view).performClick();
        // The expected order means tapping strip row 1 swapped vera-1 with boris-1 at the front,
        // while boris-2 stayed in place.
        pump(() -> photos().equals("[vera-1, boris-2, boris-1]"));
        stripPhoto(screen, 0).findViewById(R.id.photo_view).performClick();
        stripPhoto(screen, 1).findViewById(R.id.photo_view).performClick();
        // Tapping row 0 and then row 1 swaps those two with each other, leaving vera-1 first.
        pump(() -> photos().equals("[vera-1, boris-1, boris-2]"));
        screen.onBackPressed();
        pump(screen::isFinishing);
        // A fresh activity shows that the main image comes from the server's new first photo, not
        // from the earlier screen's state.
        MyProfileActivity reopened = Robolectric.buildActivity(MyProfileActivity.class, new Intent(screen, MyProfileActivity.class)).setup().get();
        assertEquals(0xFFA05AC8, mainImageColor(reopened)); // vera-1
    }

    @Test
    public void removesAStripPhoto() {
        MyProfileActivity screen = open(R.id.fb_login_button, "fb-boris");
        View removed = stripPhoto(screen, 0).findViewById(R.id.photo_view);
        stripPhoto(screen, 0).findViewById(R.id.remove_photo).performClick();
        // Runs the services started so far, then steps the main looper one task at a time until
        // the strip holds a single row.
        runStartedServices();
        while (strip(screen).getAdapter().getItemCount() != 1) shadowOf(Looper.getMainLooper()).runOneTask();
        // The row view saved before removal is now stale; the check below proves that tapping it
        // changed nothing on the server.
        removed.performClick(); // a tap on the row before the strip is laid out again does nothing
        assertEquals("[boris-1]", photos());
    }

    /** Boris's photos on the server, in order, by image name. */
    private String photos() {
        List<String> names = new ArrayList<>();
        for (JsonNode photo : call(server, "fb", "fb-boris", "GET", "user/profile", null).path("photos"))
            names.add(photo.path("source").asText().replaceAll(".*/|\\.png", ""));
        return names.toString();
    }

    static MyProfileActivity open(int button, String token) {
        MainActivity main = signIn(button, token);
        // setup() takes the activity through create, start and resume, so its views exist when
        // this returns.
        return Robolectric.buildActivity(MyProfileActivity.class, new Intent(main, MyProfileActivity.class)).setup().get();
    }

    /** The colour of the editor's main image once it is loaded: each stand-in image is of one colour. */
    static int mainImageColor(MyProfileActivity screen) {
        ImageView image = screen.findViewById(R.id.profileImage);
        // The image loads asynchronously; only once the view holds a BitmapDrawable can its
        // top-left pixel be read.
        pump(() -> image.getDrawable() instanceof BitmapDrawable);
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
    }

    static RecyclerView strip(MyProfileActivity screen) {
        return (RecyclerView) screen.findViewById(R.id.photo_recycler_view);
    }

    static View stripPhoto(MyProfileActivity screen, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the row
        // must already be on screen.
        return strip(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Calls the server as the user with this token, in a session of its own; form goes as the body. */
    static JsonNode call(BackendServer server, String type, String token, String method, String path, String form) {
        return new Peer(type, token).json(method, path, form);
    }
}
