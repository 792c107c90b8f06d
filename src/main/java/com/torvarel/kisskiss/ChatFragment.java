/*
 * Shows the chat with one match, whose MatchModel arrives in the "match_model" argument and must
 * be present, since most methods read it without checking. Messages come from the DataProvider
 * messages table through a CursorLoader with id 0, filtered by match id and ordered oldest first,
 * and a CursorAdapter draws them as left or right bubbles. The first load after each resume jumps
 * to the newest message and starts a background timer that asks ChatService to fetch messages
 * every 10 seconds; onPause stops that timer. Sending, deleting and reporting are all done by
 * starting ChatService or MatchService with an action string and extras. Taps on the match's photo
 * or the toolbar title go to a host activity that implements ProfileListener.
 */
package com.torvarel.kisskiss;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.torvarel.kisskiss.database.DataProvider;
import com.torvarel.kisskiss.database.DatabaseHelper;
import com.torvarel.kisskiss.models.MatchModel;
import com.torvarel.kisskiss.models.MessageModel;
import com.torvarel.kisskiss.services.ChatService;
import com.torvarel.kisskiss.services.MatchService;
import com.torvarel.kisskiss.session.AnalyticsHelper;
import com.torvarel.kisskiss.session.DateUtils;
import com.torvarel.kisskiss.session.DensityUtils;
import com.torvarel.kisskiss.session.KeyboardVisibilityDetector;

import org.joda.time.format.ISODateTimeFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ChatFragment extends ListFragment implements LoaderManager.LoaderCallbacks {

    /**
     * Projection for the loader; bindView reads IsMine, Body, SentDate and fromUserId from it by
     * column name, so those names must stay in this list.
     */
    private static final String[] MESSAGE_COLUMNS = {
            "_id",
            "Body",
            "MessageId",
            "Body",
            "SentDate",
            "IsMine",
            "fromUserId",
            "toUserId"
    };

    private MatchModel match;
    private ArrayList<MessageModel> messages;
    private CursorAdapter adapter;
    /**
     * Set back to true in onCreateView and onResume; it decides whether the next finished load
     * jumps to the end and starts polling, or only smooth-scrolls.
     */
    private boolean initialLoad = true;
    /**
     * Non-null only from the first finished load until onPause, which shuts the timer down and
     * clears this field.
     */
    private ScheduledExecutorService pollExecutor = null;
    private KeyboardVisibilityDetector keyboardDetector;
    private ProfileListener profileListener;

    /**
     * The match travels as a Parcelable in the arguments, so it is restored with the fragment when
     * Android recreates it.
     */
    public static ChatFragment newInstance(MatchModel match) {
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putParcelable("match_model", match);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments, match stays null and onCreateView fails when it reads the match's
        // photo and name.
        if (getArguments() != null) {
            match = getArguments().getParcelable("match_model");
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.chat_fragment, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_view_profile:
                openProfile();
                break;
            case R.id.action_delete_match:
                deleteMatch(0);
                break;
            case R.id.action_report_user:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.reason_for_report))
                        .setSingleChoiceItems(
                                new CharSequence[]{
                                        getString(R.string.report_reason_inappropriate),
                                        getString(R.string.report_reason_spam),
                                        getString(R.string.report_reason_other)},
                                0,
                                new DialogInterface.OnClickListener() {
                                    // Nothing is done here; the list view keeps the checked row
                                    // itself, and the Accept handler reads it from there.
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                        .setPositiveButton(getActivity().getString(R.string.accept), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                AlertDialog alert = (AlertDialog) dialog;
                                // Row 0 is checked at the start, so a choice is always present;
                                // for example, picking the spam row (position 1) sends reason 2.
                                int choice = alert.getListView().getCheckedItemPosition();
                                // 0 is a plain delete, report reasons start at 1
                                deleteMatch(choice + 1);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog dialog = builder.create();

                dialog.show();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * reason 0 deletes the match; 1 to 3 also report the user with the matching dialog row.
     */
    private void deleteMatch(int reason) {
        Intent intent = new Intent(getActivity(), MatchService.class);
        intent.setAction("action_delete_match");
        intent.putExtra("param_match_id", match.getMatchId());
        intent.putExtra("param_report_user_reason", reason);

        // The host activity must be a ChatActivity, or this cast throws; the screen is closed
        // right after the service is asked to delete.
        getActivity().startService(intent);
        ((ChatActivity) getActivity()).hideKeyboardAndGoBack();
    }

    private void startPolling() {
        // A fresh single-thread executor is made on each call; the previous one was shut down in
        // onPause.
        pollExecutor = Executors.newSingleThreadScheduledExecutor();
        // The first fetch runs 2 seconds after the first load and then every 10 seconds, each
        // starting ChatService with action_get_messages for this match.
        pollExecutor.scheduleAtFixedRate(new Runnable() {
            public void run() {
                Intent intent = new Intent(getActivity(), ChatService.class);
                intent.setAction("action_get_messages");
                intent.putExtra("param_match_id", match.getMatchId());

                getActivity().startService(intent);
            }
        }, 2, 10, TimeUnit.SECONDS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_chat, container, false);

        ImageView emptyChatImage = (ImageView) v.findViewById(R.id.emptyChatPersonImage);

        // The empty-chat photo is loaded and made clickable only when the layout has that view and
        // the match has a non-empty photo URL.
        if (emptyChatImage != null && match != null && match.getPhotoUrl() != null && !match.getPhotoUrl().isEmpty()) {
            Picasso.with(getActivity())
                    .load(match.getPhotoUrl())
                    .resize(200, 200)
                    .centerCrop()
                    .placeholder(R.drawable.placeholder_user_photo_female)
                    .error(R.drawable.notfound)
                    .into(emptyChatImage);

            emptyChatImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openProfile();
                }
            });
        }

        // A new view means a new list, so the next finished load must again jump to the newest
        // message and start polling.
        initialLoad = true;
        messages = new ArrayList<MessageModel>();

        String selfPhotoUrl = ((FlirtApplication) getActivity().getApplication()).getProfile().getProfilePhoto();
        // The adapter starts with no cursor; rows appear once the loader hands a cursor to
        // showMessages.
        adapter = new MessageAdapter(getActivity(), selfPhotoUrl, match.getPhotoUrl());
        setListAdapter(adapter);

        getActivity().setTitle(match.getUserName());

        ImageView send = (ImageView) v.findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage(v);
            }
        });

        // Each time the soft keyboard opens, the list scrolls to the last row so the newest
        // message stays visible above it.
        keyboardDetector = new KeyboardVisibilityDetector(v.getRootView());
        keyboardDetector.addListener(new KeyboardVisibilityDetector.Listener() {
            @Override
            public void onKeyboardShown(int diff) {
                scrollToBottom();
            }

            @Override
            public void onKeyboardHidden() {
            }
        });

        bindToolbarTitle();

        return v;
    }

    private void bindToolbarTitle() {
        // Both the toolbar and its title view may be absent from the host layout, and then no
        // click handler is set.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        if (toolbar != null) {
            TextView toolbarText = (TextView) toolbar.findViewById(R.id.toolbar_title);
            if (toolbarText != null) {
                toolbarText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openProfile();
                    }
                });
            }
        }
    }

    private void openProfile() {
        // Does nothing while no listener is set, which holds between onPause and the next onResume
        // or when the activity does not implement ProfileListener.
        if (profileListener != null)
            profileListener.onProfileRequested(match.getMatchId());
    }

    private void scrollToBottom() {
        // Selects the last row; adapter.getCount() - 1 is the newest message because the loader
        // sorts by SentDate ascending.
        getListView().setSelection(adapter.getCount() - 1);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set before initLoader, because initLoader hands over the existing loader's data right
        // away when the loader already exists, and that delivery must be treated as a first load.
        initialLoad = true;
        getLoaderManager().initLoader(0, null, this);

        AnalyticsHelper.trackScreen(getActivity(), "Chat");

        // The listener is taken from the host activity only when it implements ProfileListener.
        if (getActivity() instanceof ProfileListener)
            profileListener = (ProfileListener) getActivity();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Polling only starts once the first load has finished
        if (pollExecutor != null) {
            pollExecutor.shutdown();
            pollExecutor = null;
        }

        // Clear the match's update flag
        DatabaseHelper helper = new DatabaseHelper(getActivity());
        helper.setMatchUpdate(match.getMatchId(), false);

        // Dropped here so that clicks after pausing do not reach the activity.
        profileListener = null;
    }

    private void sendMessage(View v) {
        TextView textBox = (TextView) getView().findViewById(R.id.message);

        if (textBox != null) {
            // Text is trimmed, so a message of only spaces is ignored and the box is left as it
            // was.
            String message = textBox.getText().toString().trim();
            if (!message.isEmpty()) {
                // The sent time is the current moment as an ISO 8601 string in UTC, the same form
                // bindView parses back from SentDate.
                MessageModel messageModel = new MessageModel(true, ISODateTimeFormat.dateTime().withZoneUTC().print(Calendar.getInstance().getTimeInMillis()), message);
                messageModel.setToUserId(match.getUserId());
                queueMessage(messageModel);

                // The box is cleared only after the message was handed to the service.
                textBox.setText("");
            }
        }
    }

    private class MessageAdapter extends CursorAdapter {
        String selfPhotoUrl = null;
        String matchPhotoUrl = null;

        public MessageAdapter(Context context, String selfPhotoUrl, String matchPhotoUrl) {
            // No cursor at first and no auto-requery; cursors are supplied by changeCursor from
            // the loader callbacks.
            super(context, null, false);

            this.selfPhotoUrl = selfPhotoUrl;
            this.matchPhotoUrl = matchPhotoUrl;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Child views are looked up once per row and kept in a tag, so bindView can reuse
            // recycled rows without searching again.
            View v = LayoutInflater.from(context).inflate(R.layout.row_chat, parent, false);

            MessageViewHolder holder = new MessageViewHolder();

            holder.messageText = (TextView) v.findViewById(R.id.messageText);
            holder.dateText = (TextView) v.findViewById(R.id.messageDate);
            holder.bubble = v.findViewById(R.id.messageBubble);
            holder.photoView = (ImageView) v.findViewById(R.id.personImage);

            v.setTag(holder);

            return v;
        }

        @Override
        public void bindView(View convertView, Context context, Cursor cursor) {
            MessageViewHolder holder = (MessageViewHolder) convertView.getTag();

            RelativeLayout.LayoutParams bubbleParams =
                    (RelativeLayout.LayoutParams) holder.bubble.getLayoutParams();

            RelativeLayout.LayoutParams photoParams =
                    (RelativeLayout.LayoutParams) holder.photoView.getLayoutParams();

            // IsMine is stored as an integer, and only the value 1 counts as sent by the user.
            boolean isMine = cursor.getInt(cursor.getColumnIndex("IsMine")) == 1;
            String body = cursor.getString(cursor.getColumnIndex("Body"));
            String sentDate = cursor.getString(cursor.getColumnIndex("SentDate"));
            int fromUserId = cursor.getInt(cursor.getColumnIndex("fromUserId"));

            holder.messageText.setText(body);
            holder.dateText.setText(DateUtils.formatDateTime(DateUtils.parseIsoDate(sentDate)));

            String photoUrl = null;
            // A row counts as the user's own if IsMine is 1 or fromUserId is 0; such rows get the
            // blue bubble on the right with the user's photo.
            if (isMine || fromUserId == 0) {
                // This is from the user, so show on the right side.
                holder.bubble.setBackgroundResource(R.drawable.chat_bubble_blue_3);
                holder.messageText.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                holder.dateText.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));

                // Passing 0 removes a rule; a recycled row may still carry the opposite side's
                // rules, and keeping both would break the layout.
                bubbleParams.addRule(RelativeLayout.RIGHT_OF, 0);
                bubbleParams.addRule(RelativeLayout.LEFT_OF, R.id.personImage);

                photoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                photoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

                photoUrl = this.selfPhotoUrl;
                // Clears any profile click listener left on a recycled row that last showed the
                // match's message.
                holder.photoView.setOnClickListener(null);
            } else {
                holder.bubble.setBackgroundResource(R.drawable.chat_bubble_grey);
                holder.messageText.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
                holder.dateText.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));

                bubbleParams.addRule(RelativeLayout.LEFT_OF, 0);
                bubbleParams.addRule(RelativeLayout.RIGHT_OF, R.id.personImage);

                photoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                photoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

                // This is from the other user, so show on the left side.
                photoUrl = this.matchPhotoUrl;

                // Only the match's photo opens the profile.
                holder.photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openProfile();
                    }
                });
            }

            // With no photo URL the not-found image is set directly, replacing whatever photo a
            // recycled row last showed.
            if (!TextUtils.isEmpty(photoUrl)) {
                Picasso.with(context)
                        .load(photoUrl)
                        .placeholder(R.drawable.placeholder_user_photo_female)
                        .error(R.drawable.notfound)
                        .resize((int) DensityUtils.dpToPx(40, context), (int) DensityUtils.dpToPx(40, context))
                        .centerInside()
                        .into(holder.photoView);
            } else {
                holder.photoView.setImageResource(R.drawable.notfound);
            }

            // The rule changes above edit the params in place; setting them back asks the views to
            // lay out again with the new side.
            holder.photoView.setLayoutParams(photoParams);
            holder.bubble.setLayoutParams(bubbleParams);
        }

        private class MessageViewHolder {
            TextView messageText;
            TextView dateText;
            View bubble;
            ImageView photoView;
        }
    }

    @Override
    public void onDetach() {
        // Removes the loader and the adapter's cursor; any error on the way is ignored so
        // super.onDetach is always reached.
        try {
            getLoaderManager().destroyLoader(0);
            if (adapter != null) {
                adapter.changeCursor(null);
                adapter = null;
            }
        } catch (Throwable ex) {
        }

        super.onDetach();
    }

    void queueMessage(MessageModel message) {
        // The message is handed to ChatService with action_set_message and the match id; this
        // method does not add it to the list.
        Intent intent = new Intent(getActivity(), ChatService.class);
        intent.setAction("action_set_message");
        intent.putExtra("param_match_id", match.getMatchId());
        intent.putExtra("param_message_model", message);

        getActivity().startService(intent);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;

        switch (id) {
            case 0:
                // The selection is bound as a parameter, so the match id is passed as text rather
                // than put into the query string.
                loader = new CursorLoader(getActivity(),
                        DataProvider.MESSAGES_URI,
                        MESSAGE_COLUMNS,
                        "MatchId = ?", new String[]{Integer.toString(match.getMatchId())},
                        "SentDate ASC");
                break;
        }

        // Only loader id 0 is known here; any other id gets null.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        showMessages(loader, (Cursor) data);
    }

    public void showMessages(Loader<Cursor> loader, Cursor cursor) {
        // changeCursor also closes the adapter's previous cursor.
        adapter.changeCursor(cursor);

        if (initialLoad) {
            // First load: jump to the newest message without animation, then start the polling
            // timer once.
            getListView().setSelection(adapter.getCount() - 1);
            initialLoad = false;

            startPolling();
        } else {
            // Later loads, such as after a poll brings new rows, animate down to the newest
            // message.
            getListView().smoothScrollToPosition(adapter.getCount() - 1);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // The loader's cursor is about to be closed, so the adapter lets go of it.
        adapter.changeCursor(null);
    }

    /**
     * Implemented by the host activity to open the profile of the match with the given id.
     */
    public interface ProfileListener {
        void onProfileRequested(int matchId);
    }
}
