/*
 * Hosts the chat screens: MatchListFragment fills the container, and ChatFragment replaces it for
 * one match, reached either from the list or from an "action_open_chat" intent carrying a
 * notification or a match. When ChatFragment asks for a profile through ProfileListener, a loading
 * dialog is shown and MatchService is started with a ResultReceiver. The receiver is bound to the
 * activity in onResume and unbound in onPause, so results arriving while paused are dropped.
 * Result code 1 opens ProfileViewActivity with the returned profile; any other code only dismisses
 * the dialog.
 */
package com.torvarel.kisskiss;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.torvarel.kisskiss.database.DatabaseHelper;
import com.torvarel.kisskiss.models.MatchModel;
import com.torvarel.kisskiss.models.ProfileModel;
import com.torvarel.kisskiss.models.notification.MessageNotificationModel;
import com.torvarel.kisskiss.services.MatchService;

public class ChatActivity extends AppCompatActivity implements ChatFragment.ProfileListener {

    private ProfileResultReceiver profileReceiver;
    private LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The built-in title is hidden because the overridden setTitle writes into a custom
        // TextView in the toolbar instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);

        setTitle(getString(R.string.title_activity_chat));

        // After recreation the fragment manager restores its fragments itself, so adding the list
        // again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, MatchListFragment.newInstance())
                    .commit();
        }

        Intent intent = getIntent();
        // A notification extra takes priority: its sender id is looked up in the database. The
        // match extra is used only when there is no notification, and with neither the list alone
        // is shown.
        if (intent != null && intent.getAction() != null && intent.getAction().equals("action_open_chat")) {
            MessageNotificationModel notification = intent.getParcelableExtra("data_notification_model");
            if (notification != null) {
                loadMatch(notification.getFromUserId());
            } else {
                MatchModel match = intent.getParcelableExtra("data_match_model");
                if (match != null) {
                    showMatch(match);
                }
            }
        }

        // The receiver lives as long as the activity; its activity field, not its existence,
        // decides whether results are acted on.
        profileReceiver = new ProfileResultReceiver(new Handler());
        progressDialog = new LoadingDialog(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                hideKeyboardAndGoBack();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public void hideKeyboardAndGoBack() {
        InputMethodManager inputManager = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // getCurrentFocus is null when no view holds focus, and then there is no keyboard window
        // to hide.
        if (getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        // Because showMatch adds ChatFragment to the back stack, this first pops back to the match
        // list and finishes the activity only when the stack is empty.
        onBackPressed();
    }

    @Override
    public void setTitle(CharSequence title) {
        // super.setTitle is not called, so only the toolbar's TextView shows the title; the null
        // checks cover calls made before the toolbar exists.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            TextView titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
            if (titleView != null) {
                titleView.setText(title);
                // Setting any click listener makes the title view clickable, even though this one
                // does nothing.
                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinding here lets results that arrive after the activity returns to the foreground
        // reach it again.
        profileReceiver.setActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        profileReceiver.setActivity(null);
    }

    private void loadMatch(int fromUserId) {
        // If the database holds no match for the sender, nothing is replaced and the match list
        // stays visible.
        DatabaseHelper databaseHelper = new DatabaseHelper(getApplicationContext());
        MatchModel match = databaseHelper.getMatchByUserId(fromUserId);
        if (match != null) {
            showMatch(match);
        }
    }

    private void showMatch(MatchModel match) {
        ChatFragment chatFragment = ChatFragment.newInstance(match);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.abc_slide_in_top, R.anim.abc_slide_out_bottom);
        // addToBackStack(null) lets the back action undo this replace and bring the list back.
        transaction.replace(R.id.fragment_container, chatFragment).addToBackStack(null);
        transaction.commit();
    }

    private class ProfileResultReceiver extends ResultReceiver {

        /**
         * The showProfile and hideProgress calls below go to the enclosing activity; this field
         * only decides whether they run at all.
         */
        ChatActivity activity;

        private void setActivity(ChatActivity activity) {
            this.activity = activity;
        }

        public ProfileResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // The Handler was created in onCreate on the main thread, so this runs there. Code 1
            // carries the profile under "param_profile"; anything else counts as a failure.
            if (activity != null && !activity.isFinishing()) {
                if (resultCode == 1) {
                    ProfileModel profile = resultData.getParcelable("param_profile");
                    showProfile(profile);
                } else {
                    hideProgress();
                }
            }
        }
    }

    /**
     * Only the base behaviour runs, so an "action_open_chat" intent delivered to an instance that
     * already exists is not acted on here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private void requestProfile(int matchId) {
        // The dialog shown here is dismissed by showProfile or hideProgress once a result is
        // delivered.
        if (progressDialog != null) progressDialog.show();
        Intent requestProfIntent = new Intent(this, MatchService.class);
        requestProfIntent.setAction("action_load_profile_by_match_id");
        // The receiver travels inside the intent as a Parcelable, which lets the service reply
        // through it.
        requestProfIntent.putExtra("receiver_tag", profileReceiver);
        requestProfIntent.putExtra("param_match_id", matchId);
        startService(requestProfIntent);
    }

    private void showProfile(ProfileModel profileModel) {
        if (progressDialog != null) progressDialog.dismiss();
        Intent intent = new Intent(this, ProfileViewActivity.class);
        intent.putExtra("arg_profile_model", profileModel);
        startActivity(intent);
    }

    private void hideProgress() {
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override
    public void onProfileRequested(int matchId) {
        requestProfile(matchId);
    }
}
