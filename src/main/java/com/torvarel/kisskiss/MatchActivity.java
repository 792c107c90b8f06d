/*
 * Shows one match screen built from a match notification in the launching intent and routes the
 * user either to chat or back to search. onCreate copies the notification fields into a MatchModel
 * and adds MatchFragment only on first creation; the fragment reports the user's choice through
 * the MatchActionListener callbacks, and both callbacks finish this activity.
 */
package com.torvarel.kisskiss;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;

import com.torvarel.kisskiss.models.MatchModel;
import com.torvarel.kisskiss.models.notification.MatchNotificationModel;

/**
 * Activity for matched users screen.
 */
public class MatchActivity extends AppCompatActivity implements MatchFragment.MatchActionListener {
    private MatchModel match = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_match);

        // check data and extract match info
        Intent intent = getIntent();
        // Only an action_new_match intent fills the model; any other launch leaves match null and
        // passes null to the fragment.
        if (intent != null && intent.getAction().equals("action_new_match"))
        {
            MatchNotificationModel matchNotificationModel =
                    intent.getParcelableExtra("data_match_notification_model");

            match = new MatchModel();
            match.setUserName(matchNotificationModel.getMatchedUserName());
            match.setUserId(matchNotificationModel.getMatchedUserId());
            match.setPhotoUrl(matchNotificationModel.getMatchedProfilePhoto());
                match.setMatchId(matchNotificationModel.getMatchId());
                match.setMatchDate(matchNotificationModel.getMatchedDate());
        }

        // After recreation the fragment manager restores the existing fragment, so adding again
        // would duplicate it.
        if(savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, MatchFragment.newInstance(match))
                    .commit();
        }
    }

    @Override
    public void onChatClicked() {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("data_match_model", match);
        intent.setAction("action_open_chat");

        // go to chat screen with its parent activities on the back stack
        TaskStackBuilder builder = TaskStackBuilder.create(this);
        // Puts the parent activities declared for ChatActivity under the chat screen, so Back from
        // chat goes to a parent instead of leaving the app.
        builder.addParentStack(ChatActivity.class);
        builder.addNextIntent(intent);

        builder.startActivities();
        finish();
    }

    @Override
    public void onContinueSearchClicked() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP returns to an existing MainActivity in the task instead of stacking another
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
        finish();
    }
}
