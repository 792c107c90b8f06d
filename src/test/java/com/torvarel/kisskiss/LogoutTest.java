/*
 * Signs in as Dmitry through the vk button and waits until the local database holds his match and
 * profile and the server has a device token for user 4. It then taps drawer item 4 to log out.
 * Once the activity finishes, the test checks the server token, the app's cookies and the web
 * view's cookies, the vk session and the database, and ends on the splash screen showing its
 * sign-in buttons.
 */
package com.torvarel.kisskiss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.widget.ListView;

import com.torvarel.kisskiss.database.DatabaseHelper;

import org.junit.Test;

import stubs.SignInActivity;

public class LogoutTest extends AppTest {

    @Test
    public void logoutClearsTheDeviceSessionsAndDatabaseAndShowsTheSignInButtons() {
        MainActivity main = signIn(R.id.vk_login_button, "vk-dmitry");
        DatabaseHelper db = new DatabaseHelper(main);
        pump(() -> db.countMatchesWithUpdate() == 1 && db.getProfile() != null);
        assertFalse(server.deviceToken(4).isEmpty());
        // A web cookie is set first, so the null read after the logout shows it was removed rather
        // than never set.
        CookieManager.getInstance().setCookie(server.baseUrl(), "web=1");

        // Drawer position 4 is the logout item.
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(4);
        pump(main::isFinishing);

        assertEquals("", server.deviceToken(4));
        assertTrue(CookieStoreHolder.INSTANCE.getCookieStore().getCookies().isEmpty());
        assertNull(CookieManager.getInstance().getCookie(server.baseUrl()));
        assertNull(SignInActivity.session("vk"));
        assertEquals(0, db.countMatchesWithUpdate());
        assertNull(db.getProfile());
        SplashScreen splash = follow(SplashScreen.class);
        pump(() -> splash.findViewById(R.id.unregistered).isShown());
    }
}
