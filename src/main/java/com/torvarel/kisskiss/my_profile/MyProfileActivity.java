/*
 * Hosts the profile edit fragment and saves its edits when the user leaves. Back, from the key or
 * the up button, shows a loading dialog and starts ProfileService with the fragment's description
 * and gender plus a result receiver. The activity closes only when the service reports success.
 * The receiver is bound to the activity only between onResume and onPause, so results that arrive
 * while it is paused are ignored. The fragment is found again by its tag, both for the save and
 * for a refresh when a child activity returns.
 */
package com.torvarel.kisskiss.my_profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.torvarel.kisskiss.FlirtApplication;
import com.torvarel.kisskiss.LoadingDialog;
import com.torvarel.kisskiss.MyProfileEditFragment;
import com.torvarel.kisskiss.R;
import com.torvarel.kisskiss.models.ProfileModel;
import com.torvarel.kisskiss.services.ProfileService;

public class MyProfileActivity extends AppCompatActivity {

    private LoadingDialog loadingDialog;
    private ProfileUpdateResultReceiver updateReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_profile);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.title_activity_profile));

        // Only on a fresh start. After recreation the fragment manager restores the tagged
        // fragment itself, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            // Add the profile edit fragment for the current profile.
            FlirtApplication application = (FlirtApplication) getApplication();
            ProfileModel profile = application.getProfile();

            // With no profile no fragment is added, so onBackPressed falls through to a plain
            // back.
            if (profile != null) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_container, MyProfileEditFragment.newInstance(profile),
                                "my_profile_edit_fragment_tag")
                        .commit();
            }
        }

        loadingDialog = new LoadingDialog(this);
        // The Handler is created on the main thread, so onReceiveResult runs on the UI thread and
        // may dismiss the dialog.
        updateReceiver = new ProfileUpdateResultReceiver(new Handler());
    }

    /**
     * Writes into the toolbar's own title view, because the action bar title is hidden above. If
     * the toolbar or that view is missing, the call has no effect.
     */
    @Override
    public void setTitle(CharSequence title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            TextView titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
            if (titleView != null) {
                titleView.setText(title);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with RESULT_OK makes the edit fragment reload the profile.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("my_profile_edit_fragment_tag");
            if (fragment instanceof MyProfileEditFragment) {
                ((MyProfileEditFragment) fragment).refreshProfile();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinding on every resume lets the pending save result reach this activity after a
        // pause.
        updateReceiver.setReceiver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        updateReceiver.setReceiver(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                handled = true;
                navigateUp();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Hides the soft keyboard using the focused view's window token, which is skipped when nothing
     * has focus. It then takes the same save path as the back key.
     */
    public void navigateUp() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();

        if (focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }

        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        MyProfileEditFragment fragment = (MyProfileEditFragment) getSupportFragmentManager()
                .findFragmentByTag("my_profile_edit_fragment_tag");
        // While the edit fragment exists, back does not close the activity here; closing happens
        // in onUpdateSucceeded after the service answers.
        if (fragment != null) {

            loadingDialog.show();

            Intent service = new Intent(this, ProfileService.class);
            service.setAction("action_update_profile");
            // The receiver is Parcelable, so the service gets a handle that delivers its result
            // back to this activity's Handler.
            service.putExtra("receiver_tag", updateReceiver);
            service.putExtra("param_summary", fragment.getDescription());
            service.putExtra("param_gender", fragment.getGender());
            startService(service);

        } else {
            super.onBackPressed();
        }
    }

    private void onUpdateSucceeded() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        // Calls the superclass directly, because this class's onBackPressed would start another
        // save instead of leaving.
        super.onBackPressed();
    }

    /**
     * The activity stays open with the edits in place, so going back again retries the save.
     */
    private void onUpdateFailed() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    private class ProfileUpdateResultReceiver extends ResultReceiver {

        MyProfileActivity activity;

        public ProfileUpdateResultReceiver(Handler handler) {
            super(handler);
        }

        public void setReceiver(MyProfileActivity activity) {
            this.activity = activity;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            // Ignored when no activity is bound (paused) or it is finishing. A result code of 1 is
            // taken as success, and any other code as failure.
            if (activity != null && !activity.isFinishing()) {
                if (resultCode == 1) {
                    onUpdateSucceeded();
                } else {
                    onUpdateFailed();
                }
            }
        }
    }
}
