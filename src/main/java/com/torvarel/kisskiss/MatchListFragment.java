package com.torvarel.kisskiss;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.torvarel.kisskiss.database.DataProvider;
import com.torvarel.kisskiss.database.DatabaseHelper;
import com.torvarel.kisskiss.models.MatchModel;
import com.torvarel.kisskiss.services.MatchService;
import com.torvarel.kisskiss.session.AnalyticsHelper;
import com.torvarel.kisskiss.session.DateUtils;

/**
 * A Fragment that shows a list of all user's matches.
 * It uses a CursorAdapter to fill the list with elements from the user's Matches table.
 */
public class MatchListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * CursorAdapter requires the "_id" column. The other names must match the getColumnIndex
     * lookups in this class.
     */
    private static final String[] MATCH_COLUMNS = {
            "_id",
            "MatchId",
            "Name",
            "ProfilePhotoUrl",
            "MatchDate",
            "HasUpdate"
    };

    /**
     * Starts without a cursor. The loader supplies one in onLoadFinished.
     */
    private CursorAdapter adapter;
    // The BroadcastReceiver needed to listen to messages sent from the MatchService and notify the Match List
    // that there are new data to display
    private MatchUpdateReceiver updateReceiver  = new MatchUpdateReceiver();

    public static MatchListFragment newInstance() {
        MatchListFragment fragment = new MatchListFragment();
        return fragment;
    }

    public MatchListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new MatchListAdapter(getActivity());
        setListAdapter(adapter);
        // Loader id 0 is the only id onCreateLoader handles. restartLoader and destroyLoader use
        // the same id.
        getLoaderManager().initLoader(0, null, this);

        // Send an intent to the MatchService to retrieve the latest matches
        Intent service = new Intent(getActivity(), MatchService.class);
        service.setAction("action_get_matches");
        getActivity().startService(service);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set each time the view is created, so the title comes back when the list returns from
        // the back stack.
        getActivity().setTitle(getString(R.string.title_activity_chat));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDetach() {
        try{
            // Destroys the loader and releases the adapter's cursor before detaching. changeCursor
            // closes the old cursor. Any Throwable is ignored so super.onDetach() always runs.
            getLoaderManager().destroyLoader(0);
            if (adapter != null) {
                adapter.changeCursor(null);
                adapter = null;
            }
        }catch (Throwable t){}
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so changes made while paused show up, such as the update flag
        // cleared in openChat.
        reloadMatches();
        // Any of these three actions triggers a reload. The receiver is registered only while
        // resumed and is unregistered in onPause.
        IntentFilter filter = new IntentFilter("new_match");
        filter.addAction("match_loaded");
        filter.addAction("new_message");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, filter);
        AnalyticsHelper.trackScreen(getActivity(), "Match List");
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // CursorAdapter.getItem returns the shared cursor already moved to this position. Read the
        // values now, before the cursor moves.
        Cursor c = (Cursor) getListAdapter().getItem(position);
        MatchModel match = new MatchModel();
        match.setMatchId(c.getInt(c.getColumnIndex("MatchId")));
        match.setMatchDate(c.getString(c.getColumnIndex("MatchDate")));
        match.setPhotoUrl(c.getString(c.getColumnIndex("ProfilePhotoUrl")));
        match.setUserName(c.getString(c.getColumnIndex("Name")));
        openChat(match);
    }

    /**
     * Opens a chat with the given match
     * @param match The user's match associated with this chat
     */
    private void openChat(MatchModel match){
        // unflag this match so it is no longer shown as having an unread message
        DatabaseHelper helper = new DatabaseHelper(getActivity());
        // Clears the update flag in the database before switching screens. The list picks up the
        // change when it reloads on resume.
        helper.setMatchUpdate(match.getMatchId(), false);
        // display the new fragment
        Fragment fragment = ChatFragment.newInstance(match);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.abc_slide_in_top, R.anim.abc_slide_out_bottom);
        // The back-stack entry lets the back button return to this list.
        ft.replace(R.id.fragment_container, fragment).addToBackStack(null);
        ft.commit();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        switch (id){
            // Only id 0 is handled, and any other id returns null. UpdateDate is used for ordering
            // even though it is not in the projection.
            case 0://we are asking for all user's latest matches, ordered chronologically in decrease order
               loader =  new CursorLoader(getActivity(), DataProvider.MATCHES_URI, MATCH_COLUMNS, null, null, "UpdateDate DESC");
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        swapCursor(loader, cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the cursor so the adapter no longer reads data the loader is about to
        // invalidate.
        adapter.changeCursor(null);
    }

    /**
     * Swaps the cursor used inside our adapter once we have retrieved the Matches from the database.
     * @param loader
     * @param cursor
     */
    public void swapCursor(Loader<Cursor> loader, Cursor cursor){
        adapter.changeCursor(cursor);
    }

    /**
     * Uses the LoaderManger to reload the list of matches retrieved from the database
     */
    private void reloadMatches(){
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * This adapter's responsibility is to take the exact number of elements returned from the query and
     * fill the list view.
     * In order to improve performance the row layout will be a ViewHolder object.
     */
    private class MatchListAdapter extends CursorAdapter {

        public MatchListAdapter(Context context) {
            // The cursor is null and autoRequery is false. All cursors arrive through the loader
            // via changeCursor.
            super(context, null, false);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // newView only inflates and caches child views in the holder. bindView fills them for
            // each row, including recycled ones.
            View v = inflater.inflate(R.layout.row_matches_list, parent, false);
            MatchRowHolder rowHolder = new MatchRowHolder();
            rowHolder.photo = (ImageView)v.findViewById(R.id.personImage);
            rowHolder.name = (TextView)v.findViewById(R.id.name);
            rowHolder.info = (TextView)v.findViewById(R.id.info);
            rowHolder.messageIcon = (ImageView)v.findViewById(R.id.messageImage);
            v.setTag(rowHolder);
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            MatchRowHolder rowHolder = (MatchRowHolder)view.getTag();
            final String photoUrl = cursor.getString(cursor.getColumnIndex("ProfilePhotoUrl"));
            final String name = cursor.getString(cursor.getColumnIndex("Name"));
            final String matchDate = cursor.getString(cursor.getColumnIndex("MatchDate"));
            // HasUpdate is stored as an integer. Only the value 1 counts as an unread update.
            boolean hasUpdate = cursor.getInt(cursor.getColumnIndex("HasUpdate")) == 1;
            if (rowHolder.photo != null && photoUrl != null && !photoUrl.isEmpty()){
                Picasso.with(context)
                        .load(photoUrl).placeholder(R.drawable.placeholder_user_photo_female).error(R.drawable.notfound).into(rowHolder.photo);
                // The values are copied into finals because the listener runs later, after the
                // cursor has moved to other rows.
                final int matchId = cursor.getInt(cursor.getColumnIndex("MatchId"));
                rowHolder.photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MatchModel match = new MatchModel();
                        match.setMatchId(matchId);
                        match.setPhotoUrl(photoUrl);
                        match.setUserName(name);
                        match.setMatchDate(matchDate);
                        openChat(match);
                    }
                });
            } else if (rowHolder.photo != null) {
                // A recycled row drops the photo and the chat of the match it showed before.
                Picasso.with(context).cancelRequest(rowHolder.photo);
                rowHolder.photo.setImageResource(R.drawable.placeholder_user_photo_female);
                rowHolder.photo.setOnClickListener(null);
            }
            rowHolder.name.setText(name);
            // MatchDate is kept as an ISO string and is reformatted for display.
            rowHolder.info.setText(DateUtils.formatDate(DateUtils.parseIsoDate(matchDate)));
            int resId = hasUpdate
                    ? R.drawable.message
                    : R.drawable.no_message;
            rowHolder.messageIcon.setImageResource(resId);
        }


        private class MatchRowHolder
        {
            ImageView photo;
            TextView name;
            TextView info;
            ImageView messageIcon;
        }
    }

    /**
     * This BroadcastReceiver gets called when the user is notified about updates:
     * new match, loaded matches, new message
     */
    private class MatchUpdateReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast restarts the loader, so the whole list is queried again.
            reloadMatches();
        }
    }
}
