/*
 * Shows the user's social network albums in a RecyclerView and passes album taps to the host
 * activity. When the view is created it builds an empty list and adapter, creates a result
 * receiver, and registers with MyProfileAlbumsActivity for refreshes. It then checks the session:
 * with one it starts AlbumService to fetch the albums; without one it asks the activity to log in,
 * and a later successful login calls refresh. Results come back through the receiver and replace
 * the list contents in place.
 */
package com.torvarel.kisskiss.my_profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvarel.kisskiss.R;
import com.torvarel.kisskiss.models.AlbumModel;
import com.torvarel.kisskiss.services.social_networks.AlbumService;
import com.torvarel.kisskiss.session.SocialLoginHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that lists the albums of the user's social network profile.
 * <p/>
 * Album clicks are reported to the host activity if it implements the
 * {@link OnAlbumSelectedListener} interface.
 */
public class MyProfileAlbumsFragment extends Fragment implements RefreshListener {

    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Stays 1 when the fragment has no arguments.
     */
    private int columnCount = 1;

    private OnAlbumSelectedListener listener;
    private List<AlbumModel> albums;
    private AlbumsAdapter adapter;

    private AlbumResultReceiver albumReceiver = null;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MyProfileAlbumsFragment() {
    }

    public static MyProfileAlbumsFragment newInstance(int columnCount) {
        MyProfileAlbumsFragment fragment = new MyProfileAlbumsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            columnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_album_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            // One column or fewer gives a vertical list with dividers. A larger count gives a grid
            // with that many columns, e.g. 2 gives two per row.
            if (columnCount <= 1) {
                LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView
                        .getContext(), layoutManager.getOrientation()));
                recyclerView.setLayoutManager(layoutManager);
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
            }

            // The adapter shares this list, so showAlbums must change this instance rather than
            // replace it. onAttach has already run by now, so the adapter receives the host as its
            // listener.
            albums = new ArrayList<>();
            adapter = new AlbumsAdapter(getActivity(), albums, listener);
            recyclerView.setAdapter(adapter);
        }

        // A new receiver is made for each view. Requests carry the current one, and its replies go
        // to this fragment.
        albumReceiver = new AlbumResultReceiver(new Handler());
        albumReceiver.setReceiver(this);

        if (getActivity() instanceof MyProfileAlbumsActivity) {
            ((MyProfileAlbumsActivity) getActivity()).setAlbumListener(this);
        }

        // Runs last, so the adapter and receiver exist before any load starts.
        checkSession();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnAlbumSelectedListener) {
            listener = (OnAlbumSelectedListener) context;
        }

        // On first attach the receiver does not exist yet and is bound in onCreateView. On a later
        // attach this rebinds it.
        if (albumReceiver != null) {
            albumReceiver.setReceiver(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // After detach, results that arrive are dropped.
        albumReceiver.setReceiver(null);
    }

    /**
     * The service replies through albumReceiver, with the albums under result_albums.
     */
    private void loadAlbums() {
        Intent service = new Intent(getActivity(), AlbumService.class);
        service.setAction("action_get_album_list");
        service.putExtra("receiver_tag", albumReceiver);
        getActivity().startService(service);
    }

    /**
     * Clears and refills the list the adapter holds, then redraws every row.
     */
    private void showAlbums(List<AlbumModel> albums) {
        this.albums.clear();
        this.albums.addAll(albums);

        adapter.notifyDataSetChanged();
    }

    private class AlbumResultReceiver extends ResultReceiver {

        MyProfileAlbumsFragment fragment;

        public AlbumResultReceiver(Handler handler) {
            super(handler);
        }

        public void setReceiver(MyProfileAlbumsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            // Shown only while the fragment is visible. Any code other than 1 leaves the current
            // list as it is.
            if (fragment != null && fragment.isVisible()) {
                if (resultCode == 1) {
                    ArrayList<AlbumModel> albums =
                            resultData.getParcelableArrayList("result_albums");
                    fragment.showAlbums(albums);
                }
            }
        }
    }

    @Override
    public void refresh() {
        loadAlbums();
    }

    /**
     * A session means the albums load now. Otherwise the host starts its provider login, and a
     * success there comes back as refresh.
     */
    private void checkSession() {
        new SocialLoginHelper(getActivity(), new SocialLoginHelper.LoginCallback() {
            @Override
            public void onLoggedIn() {
                loadAlbums();
            }

            @Override
            public void onLoginFailed() {

                if (getActivity() instanceof MyProfileAlbumsActivity) {
                    ((MyProfileAlbumsActivity) getActivity()).startLogin();
                }
            }
        }).login();
    }

    /**
     * Implemented by the host activity. It is picked up in onAttach and handed to the adapter.
     */
    public interface OnAlbumSelectedListener {
        void onAlbumSelected(AlbumModel album);
    }
}
