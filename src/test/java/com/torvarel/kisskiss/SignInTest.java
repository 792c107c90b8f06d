/*
 * Tests sign-in from the splash screen against the test backend. The sign-in screen is
 * stubs.SignInActivity, whose token and outcome are set statically before a button is clicked;
 * answerSignIn hands its answer back to the waiting activity. Results are checked on the server
 * through a separate Peer session, and locally in FlirtApplication, its preferences and
 * DatabaseHelper. Several tests sign in once, then change the server or the stored state and
 * launch SplashScreen again to follow the returning path.
 */
package com.torvarel.kisskiss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.torvarel.kisskiss.database.DatabaseHelper;
import com.torvarel.kisskiss.models.Gender;
import com.torvarel.kisskiss.models.Provider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import stubs.SignInActivity;

public class SignInTest extends AppTest {
    private FlirtApplication app() {
        return (FlirtApplication) RuntimeEnvironment.getApplication();
    }

    /** Signs in a new user with a network's button and picks a gender in the dialog, on to MainActivity. */
    private void signInNew(int button, String token, int gender) {
        SignInActivity.setToken(token);
        SplashScreen splash = launch();
        splash.findViewById(button).performClick();
        answerSignIn(splash);
        // New users get the gender choice as a list dialog. The wait ends only when that
        // AlertDialog is the latest dialog and is showing, not the progress dialog before it.
        pump(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ListView genders = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The gender argument is the list position: 0 is stored as Female and 1 as Male, as the
        // tests below check.
        genders.performItemClick(genders.getChildAt(gender), gender, gender);
        pump(splash::isFinishing);
        follow(MainActivity.class);
    }

    @Test
    public void newVkUserUploadsProfilePhotosChoosesGenderAndOpensMain() {
        signInNew(R.id.vk_login_button, "vk-new", 0);

        // The profile reaches the server asynchronously, so the test waits for the gender before
        // reading the rest of it.
        pump(() -> "Female".equals(serverProfile("vk", "vk-new").path("gender").asText()));
        JsonNode onServer = serverProfile("vk", "vk-new");
        // The VK profile album, newest first.
        assertEquals(3, onServer.path("photos").size());
        assertTrue(onServer.path("photos").get(0).path("source").asText().endsWith("/images/vera-2.png"));
        assertEquals(Gender.Female, app().getProfile().getGender());
        // The local profile row is written later than the in-memory profile, hence the wait before
        // its id is compared with the server's.
        pump(() -> new DatabaseHelper(app()).getProfile() != null);
        assertEquals(onServer.path("id").asInt(), new DatabaseHelper(app()).getProfile().getId());
        assertEquals(Provider.VKontakte, app().getProvider());
    }

    @Test
    public void newOkUserChoosesGuyWithoutPhotoUpload() {
        signInNew(R.id.ok_login_button, "ok-new", 1);

        pump(() -> "Male".equals(serverProfile("ok", "ok-new").path("gender").asText()));
        // This sign-in uploads no photos, so the new profile on the server has none.
        assertEquals(0, serverProfile("ok", "ok-new").path("photos").size());
    }

    @Test
    public void returningUserGoesStraightToMain() throws Exception {
        signIn(R.id.fb_login_button, "fb-boris");
        // As in a new process: the provider and the session cookie come back from the preferences.
        assertEquals(Provider.Facebook.getValue(), app().getSharedPreferences(app().getString(R.string.preference_file_key), 0)
                .getInt(app().getString(R.string.preference_provider_key), 0));
        // Both static clients get a fresh PersistentCookieStore built from the preferences, so
        // neither keeps the in-memory cookies and the session must come from disk.
        for (String name : new String[] {"asyncClient", "syncClient"}) {
            Field client = ApiClient.class.getDeclaredField(name);
            client.setAccessible(true);
            ((AsyncHttpClient) client.get(null)).setCookieStore(new PersistentCookieStore(app()));
        }

        SplashScreen again = Robolectric.buildActivity(SplashScreen.class).setup().get();
        pump(again::isFinishing);
        // With a kept provider and a valid session, the splash finishes without ever showing the
        // sign-in buttons.
        assertFalse(again.findViewById(R.id.unregistered).isShown());
        follow(MainActivity.class);
        assertEquals("Boris", app().getProfile().getName());
        // verify registered the GCM stand-in's id as the device token
        String registrationId = app().getSharedPreferences("RegistrationHelper", 0).getString("registration_id", null);
        assertNotNull(registrationId);
        // The registration id stored under RegistrationHelper must equal what
        // server.deviceToken(2) reports.
        assertEquals(registrationId, server.deviceToken(2));
    }

    @Test
    public void seededUsersOfEachNetworkOpenMainWithTheirProfile() {
        signIn(R.id.fb_login_button, "fb-boris");
        assertEquals("Boris", app().getProfile().getName());
        app().setProvider(Provider.None); // no stored sign-in: the next launch shows the buttons
        signIn(R.id.ok_login_button, "ok-vera");
        assertEquals("Vera", app().getProfile().getName());
        assertEquals(Provider.Odnoklassniki, app().getProvider());
        app().setProvider(Provider.None);
        // An existing VK user keeps the photos the server holds.
        signIn(R.id.vk_login_button, "vk-anna");
        assertEquals("Anna", app().getProfile().getName());
        assertEquals(2, app().getProfile().getPhotos().size());
    }

    @Test
    public void expiredSessionShowsTheSignInButtonsAgain() throws Exception {
        signIn(R.id.fb_login_button, "fb-boris");
        server.stop();
        server = startBackend(); // a fresh server knows no session

        SplashScreen again = launch();
        // With the old session refused, the splash stays open, the provider is reset to None and
        // the progress dialog is closed.
        assertFalse(again.isFinishing());
        assertEquals(Provider.None, app().getProvider());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unreachableServerOnVerifyShowsTheErrorDialog() {
        signIn(R.id.fb_login_button, "fb-boris");
        server.stop();

        SplashScreen again = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // With the server down the verify request fails, and an AlertDialog is shown while the
        // buttons stay hidden and the splash stays open.
        pump(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(again.findViewById(R.id.unregistered).isShown());
        assertFalse(again.isFinishing());
    }

    @Test
    public void cancelledOrRefusedSignInKeepsTheButtonsAndFailedSignInShowsTheError() {
        SplashScreen splash = launch();
        Dialog before = ShadowDialog.getLatestDialog();
        SignInActivity.setOutcome(Activity.RESULT_CANCELED);
        splash.findViewById(R.id.fb_login_button).performClick();
        answerSignIn(splash);
        // A cancelled sign-in opens no dialog, so the latest dialog is still the one from before
        // the click.
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertEquals(Provider.None, app().getProvider()); // no sign-in started

        // The server refuses an empty token: the progress goes, no provider is kept.
        SignInActivity.setOutcome(Activity.RESULT_OK);
        SignInActivity.setToken("");
        splash.findViewById(R.id.ok_login_button).performClick();
        answerSignIn(splash);
        // The provider is set as soon as the sign-in screen answers, before the server replies.
        // The wait then sees it reset once the empty token is refused.
        assertEquals(Provider.Odnoklassniki, app().getProvider());
        pump(() -> app().getProvider() == Provider.None);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(splash.findViewById(R.id.unregistered).isShown());

        SignInActivity.setOutcome(SignInActivity.RESULT_ERROR);
        splash.findViewById(R.id.fb_login_button).performClick();
        answerSignIn(splash);
        // RESULT_ERROR from the sign-in screen leads straight to the error dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    /** The user's profile as the server holds it, read through a session of its own. */
    private JsonNode serverProfile(String type, String token) {
        return new Peer(type, token).json("GET", "user/profile", null);
    }
}
