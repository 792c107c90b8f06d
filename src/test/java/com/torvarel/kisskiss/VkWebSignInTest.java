/*
 * Tests VkRegistrationActivity, which signs in through a WebView page. open starts it asking for
 * either a token or a code, and redirect feeds URLs to the page's WebViewClient the way navigation
 * would. In the token flow the session is parsed out of the redirect's fragment. In the code flow
 * the code goes to the test backend, the profile is loaded and the device token from the intent is
 * registered.
 */
package com.torvarel.kisskiss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class VkWebSignInTest extends AppTest {

    @Test
    public void theTokenRedirectStoresTheSessionAndOpensTheMainScreen() {
        VkRegistrationActivity activity = open(true);
        WebView web = activity.findViewById(R.id.webview);
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.startsWith("https://oauth.vk.com/authorize?client_id=1&")
                && page.contains("redirect_uri=" + server.baseUrl() + "/oauth/vk&") && page.endsWith("&response_type=token"));

        // A true result means the client took the redirect itself instead of letting the page load
        // it. The fragment's access_token and user_id become the session.
        assertTrue(redirect(activity, AppConfig.INSTANCE.getVkRedirectUrl() + "#access_token=vk-web&expires_in=86400&user_id=77"));
        assertEquals("vk-web", AppConfig.INSTANCE.getSession().accessToken);
        assertEquals("77", AppConfig.INSTANCE.getSession().userId);
        assertTrue(activity.isFinishing());
        follow(MainActivity.class);
    }

    @Test
    public void theCodeRedirectSignsInRefreshesTheProfileAndRegistersTheDevice() {
        VkRegistrationActivity activity = open(false);
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl().endsWith("&response_type=code"));
        // The server refuses an empty code: the spinner goes, an error shows and the page stays.
        assertTrue(redirect(activity, AppConfig.INSTANCE.getVkRedirectUrl() + "?code="));
        pump(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Exactly one dialog is left showing, so the progress spinner has closed and only the
        // error remains.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(activity.isFinishing());


        assertTrue(redirect(activity, AppConfig.INSTANCE.getVkRedirectUrl() + "?code=vk-dmitry"));
        pump(activity::isFinishing);
        assertEquals("Dmitry", ((FlirtApplication) activity.getApplication()).getProfile().getName());
        pump(() -> "device-1".equals(server.deviceToken(4)));
        // Unlike the token flow, the code flow leaves no session in AppConfig.
        assertNull(AppConfig.INSTANCE.getSession());
        follow(MainActivity.class);
    }

    @Test
    public void otherPagesLoadAndOnlyTheTestAddressFinishesWithoutASession() {
        VkRegistrationActivity activity = open(true);
        // Pages other than the redirect address are not overridden, so the WebView loads them
        // itself.
        assertFalse(redirect(activity, "https://oauth.vk.com/authorize?client_id=1"));
        // An error redirect is taken by the client but does not finish the screen.
        assertTrue(redirect(activity, AppConfig.INSTANCE.getVkRedirectUrl() + "?error=access_denied"));
        assertFalse(activity.isFinishing());

        assertTrue(redirect(activity, server.baseUrl() + "/OAuthTest"));
        assertTrue(activity.isFinishing());
        assertNull(AppConfig.INSTANCE.getSession());
        follow(MainActivity.class);
    }

    private static VkRegistrationActivity open(boolean token) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VkRegistrationActivity.class)
                .putExtra("is_token_requested", token).putExtra("device_token", "device-1");
        return Robolectric.buildActivity(VkRegistrationActivity.class, intent).setup().get();
    }

    /** Hands the URL to the page's client as the WebView does when the page navigates. */
    private static boolean redirect(VkRegistrationActivity activity, String url) {
        WebView web = activity.findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Both callbacks are called because the client may act on a URL in either one; only the
        // override answer is returned.
        client.onPageStarted(web, url, null);
        return client.shouldOverrideUrlLoading(web, url);
    }
}
