/*
 * Checks a first launch with no stored sign-in. After the sign-in area is shown, the splash must
 * offer a four-page slide pager with its indicator, the three network buttons and the terms text.
 */
package com.torvarel.kisskiss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashScreenTest extends AppTest {
    @Test
    public void launchShowsTheSlidesAndTheThreeSignInButtons() {
        SplashScreen screen = Robolectric.buildActivity(SplashScreen.class).setup().get();
        pump(() -> screen.findViewById(R.id.unregistered).isShown());

        assertEquals(4, ((ViewPager) screen.findViewById(R.id.pager)).getAdapter().getCount());
        assertTrue(screen.findViewById(R.id.indicator).isShown());
        for (int id : new int[] {R.id.fb_login_button, R.id.vk_login_button, R.id.ok_login_button}) {
            assertTrue(screen.findViewById(id).isShown());
        }
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tos).getVisibility());
    }
}
