/*
 * Shows the photos of one album, whose id comes from the fragment arguments, in a grid, and passes
 * photo taps to the host activity. When the view is created it builds an empty list and adapter
 * and registers with MyProfileAlbumsActivity, so a later successful login reloads the photos. It
 * then checks the session: with one it starts AlbumService for that album's photos, and without
 * one it asks the host to log in. The service answers through a result receiver, which replaces
 * the list contents only while the fragment is visible.
 */
package com.torvarel.kisskiss.my_profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvarel.kisskiss.R;
import com.torvarel.kisskiss.models.PhotoModel;
import com.torvarel.kisskiss.services.social_networks.AlbumService;
import com.torvarel.kisskiss.session.GridSpacingDecoration;
import com.torvarel.kisskiss.session.SocialLoginHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that lists the photos of one album.
 * <p/>
 * Photo clicks are reported to the host activity if it implements the
 * {@link MyProfilePhotoFragment.OnPhotoSelectedListener} interface.
 */
public class MyProfilePhotoFragment extends Fragment implements RefreshListener {

    private static final String ARG_ALBUM_ID = "arg_album_id";

    /**
     * Fixed at three, so onCreateView always takes the grid branch with spacing.
     */
    private int columnCount = 3;
    /**
     * Null when the fragment was created without arguments. It is passed to the service as it
     * stands.
     */
    private String albumId;

    private OnPhotoSelectedListener listener;
    private List<PhotoModel> photos;
    private PhotoAdapter adapter;

    private PhotoResultReceiver photoReceiver;
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MyProfilePhotoFragment() {
    }

    public static MyProfilePhotoFragment newInstance(String albumId) {
        MyProfilePhotoFragment fragment = new MyProfilePhotoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ALBUM_ID, albumId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            albumId = getArguments().getString(ARG_ALBUM_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            if (columnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
                // Spacing is added only in the grid branch, where cells sit side by side.
                recyclerView.addItemDecoration(new GridSpacingDecoration(10, columnCount));
            }

            // The adapter shares this list, so showPhotos changes it in place.
            photos = new ArrayList<>();
            adapter = new PhotoAdapter(getActivity(), photos, listener);
            recyclerView.setAdapter(adapter);
        }

        // Replaces the album list as the host's refresh target, so a login success reloads this
        // album's photos.
        if (getActivity() instanceof MyProfileAlbumsActivity) {
            ((MyProfileAlbumsActivity) getActivity()).setAlbumListener(this);
        }

        // Made after the adapter and before checkSession, so any reply finds both ready.
        photoReceiver = new PhotoResultReceiver(new Handler());
        photoReceiver.setReceiver(this);

        checkSession();
        return view;
    }

    /**
     * The reply arrives in photoReceiver with the photos under result_photos.
     */
    private void loadPhotos() {
        Intent service = new Intent(getActivity(), AlbumService.class);
        service.setAction("action_get_photo_list");
        service.putExtra("param_album_id", albumId);
        service.putExtra("receiver_tag", photoReceiver);
        getActivity().startService(service);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnPhotoSelectedListener) {
            listener = (OnPhotoSelectedListener) context;
        }

        // Null on first attach, when onCreateView binds it instead. On a later attach it is
        // rebound here.
        if (photoReceiver != null) {
            photoReceiver.setReceiver(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // After detach, results that arrive are dropped.
        photoReceiver.setReceiver(null);
    }

    @Override
    public void refresh() {
        loadPhotos();
    }

    private class PhotoResultReceiver extends ResultReceiver {

        MyProfilePhotoFragment fragment;

        public PhotoResultReceiver(Handler handler) {
            super(handler);
        }

        public void setReceiver(MyProfilePhotoFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            // Shown only while the fragment is visible. Any code other than 1 leaves the grid
            // unchanged.
            if (fragment != null && fragment.isVisible()) {
                if (resultCode == 1) {
                    ArrayList<PhotoModel> photos =
                            resultData.getParcelableArrayList("result_photos");
                    fragment.showPhotos(photos);
                }
            }
        }
    }

    /**
     * Clears and refills the list the adapter holds, then redraws every cell.
     */
    private void showPhotos(List<PhotoModel> photos) {

        this.photos.clear();
        this.photos.addAll(photos);

        adapter.notifyDataSetChanged();
    }

    /**
     * Implemented by the host activity to receive the photo the user picked.
     */
    public interface OnPhotoSelectedListener {
        void onPhotoSelected(PhotoModel photo);
    }

    /**
     * A session means the photos load now. Otherwise the host starts its provider login, whose
     * success calls refresh on this fragment.
     */
    private void checkSession() {
        new SocialLoginHelper(getActivity(), new SocialLoginHelper.LoginCallback() {
            @Override
            public void onLoggedIn() {
                loadPhotos();
            }

            @Override
            public void onLoginFailed() {

                if (getActivity() instanceof MyProfileAlbumsActivity) {
                    ((MyProfileAlbumsActivity) getActivity()).startLogin();
                }
            }
        }).login();
    }

}
