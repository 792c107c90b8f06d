/*
 * Reads a ProfileModel from the launching intent and fills the screen with its name, age, summary
 * and a swipeable photo pager marked by a circle indicator. The toolbar takes the place of the
 * action bar, and its own title view takes the place of the built-in title. The up arrow acts as
 * the back button. Without the extra, only the toolbar is filled in.
 */
package com.torvarel.kisskiss;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.torvarel.kisskiss.models.ProfileModel;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * Shows a match's profile, passed in the extra "arg_profile_model": name and age, about text and
 * all photos in a pager.
 */
public class ProfileViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The built-in title is hidden, so text shows only in toolbar_title, which the overridden
        // setTitle below sets.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.profile));

        ProfileModel profile = getIntent().getParcelableExtra("arg_profile_model");
        if (profile != null) {
            ((TextView) findViewById(R.id.nameAge)).setText(String.format("%s (%d)", profile.getName(), profile.getAge()));
            ((TextView) findViewById(R.id.about)).setText(profile.getSummary());

            ViewPager pager = (ViewPager) findViewById(R.id.pager);
            pager.setAdapter(new PhotoPagerAdapter(getSupportFragmentManager(), profile.getPhotos()));
            CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
            // Bound after the adapter is set, since the indicator reads the page count from the
            // pager's adapter.
            indicator.setViewPager(pager);
            indicator.setSnap(true);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Looks the toolbar up on every call and does nothing while it or its title view is
        // absent. The base Activity title is never set.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            TextView titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
            if (titleView != null) {
                titleView.setText(title);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Up goes back to whatever screen lies below, not to a fixed parent.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
