/*
 * Checks the app settings screen from start to finish. The screen shows the configured server URL
 * and a non-empty registration id, and a chosen preset location becomes the app's location.
 * Pressing apply switches the base URL, so the following search runs against the live test server
 * from that location.
 */
package com.torvarel.kisskiss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class AppSettingsTest extends AppTest {

    @Test
    public void applySwitchesTheServerAndThePresetLocationFeedsTheSearch() {
        signIn(R.id.vk_login_button, "vk-anna");
        String live = server.baseUrl();
        // A different address, so the field's content shows it was read from the config.
        AppConfig.INSTANCE.setBaseUrl("http://127.0.0.1:9");
        AppSettingsActivity screen = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        EditText url = screen.findViewById(R.id.edit_app_settings_server_url);
        assertEquals("http://127.0.0.1:9", url.getText().toString());
        assertFalse(((EditText) screen.findViewById(R.id.edit_app_settings_registration_id)).getText().toString().isEmpty());

        url.setText(live);
        ((Spinner) screen.findViewById(R.id.app_settings_location)).setSelection(2);
        // The location is set asynchronously after the third preset is picked, so the test waits
        // for it.
        pump(() -> AppConfig.INSTANCE.getLocation() != null);
        assertEquals(59.909184, AppConfig.INSTANCE.getLocation().getLatitude(), 1e-6);
        ArrayList<View> apply = new ArrayList<>();
        // The apply button is found by its label rather than by an id, and the first match is
        // clicked.
        screen.getWindow().getDecorView().findViewsWithText(apply, screen.getString(R.string.apply), View.FIND_VIEWS_WITH_TEXT);
        apply.get(0).performClick();

        assertEquals(live, AppConfig.INSTANCE.getBaseUrl());
        // Anna has liked the only man near her in Moscow; from Saint Petersburg the search finds Dmitry.
        MainActivity main = follow(MainActivity.class);
        pump(() -> !SettingsTest.foundNames(main).isEmpty());
        assertEquals(List.of("Dmitry"), SettingsTest.foundNames(main));
    }
}
