/*
 * Shows the app's settings screen: the server base URL and the push registration id are prefilled
 * from AppConfig and RegistrationHelper, and a spinner offers preset locations. Choosing a spinner
 * entry writes a location, or null, into AppConfig straight away, while the URL is only written
 * when applyChanges runs from the view, which then opens MainActivity.
 */
package com.torvarel.kisskiss;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.torvarel.kisskiss.gcm.RegistrationHelper;

public class AppSettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appsettings);
        // Show the Up button in the action bar.
        setupActionBar();

        EditText urlEdit = (EditText) findViewById(R.id.edit_app_settings_server_url);
        // The field starts from the current value in the shared AppConfig singleton, so applying
        // without edits writes the same URL back.
        urlEdit.setText(AppConfig.INSTANCE.getBaseUrl());

        EditText regIdEdit = (EditText) findViewById(R.id.edit_app_settings_registration_id);
        RegistrationHelper helper = new RegistrationHelper();
        // applyChanges never reads this field back, so text typed here is not stored anywhere.
        regIdEdit.setText(helper.getRegistrationId());

        Spinner spinner = (Spinner) findViewById(R.id.app_settings_location);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.location_mock_items, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);
        // A Spinner usually reports its initial position 0 once laid out, so opening this screen
        // clears any earlier location override to null.
        spinner.setOnItemSelectedListener(new LocationSelectedListener());
    }

    /**
     * Set up the {@link android.app.ActionBar}.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        // getActionBar exists only from Honeycomb on, and it can still return null when the theme
        // has no action bar, hence both checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Show the Up button in the action bar.
            ActionBar ab = getActionBar();
            if (ab != null)
                ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.app_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Returns to the parent activity declared for this one in the manifest.
                NavUtils.navigateUpFromSameTask(this);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * The View parameter fits an android:onClick handler in the layout. This activity is not
     * finished, so it stays on the back stack under the new MainActivity.
     */
    public void applyChanges(View view) {
        EditText urlEdit = (EditText) findViewById(R.id.edit_app_settings_server_url);
        AppConfig.INSTANCE.setBaseUrl(urlEdit.getText().toString());

        Intent mainIntent = new Intent(this, MainActivity.class);
        startActivity(mainIntent);
    }

    /**
     * Overrides the current location with a preset one chosen in the spinner.
     */
    private class LocationSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // Positions 1 to 3 each build a fixed point with an empty provider name; any other
            // position, including 0, leaves location null. For example, pos 2 sets latitude
            // 59.909184 and longitude 30.317848.
            Location location = null;
            switch (pos) {
                case 1: {
                    location = new Location("");
                    location.setLatitude(55.750894);
                    location.setLongitude(37.616454);
                    break;
                }
                case 2: {
                    location = new Location("");
                    location.setLatitude(59.909184);
                    location.setLongitude(30.317848);
                    break;
                }
                case 3: {
                    location = new Location("");
                    location.setLatitude(55.8);
                    location.setLongitude(49.105);
                    break;
                }

            }
            // Runs for every selection, so picking position 0 after a preset resets the override
            // to null.
            AppConfig.INSTANCE.setLocation(location);
        }

        /**
         * Leaves the current AppConfig location as it is.
         */
        @Override public void onNothingSelected(AdapterView<?> parent) {

        }
    }
}
