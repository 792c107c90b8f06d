/*
 * Edits the user's own profile: name, age, main photo, description and a horizontal strip of the
 * remaining photos. Photo list index 0 is the main image and the strip holds indices 1 to n-1, so
 * strip position p maps to list index p + 1, and -1 stands for the main image. selectedPosition is
 * -2 when nothing is selected, -1 in swap mode and otherwise a strip position; a second
 * onPhotoSelected call swaps the two photos locally and sends a swap request to PhotoService.
 * Deletion also goes through PhotoService, with a ResultReceiver that reports back only while the
 * fragment is resumed and visible, and the host reads edits through getDescription and getGender.
 */
package com.torvarel.kisskiss;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvarel.kisskiss.models.Gender;
import com.torvarel.kisskiss.models.PhotoModel;
import com.torvarel.kisskiss.models.ProfileModel;
import com.torvarel.kisskiss.my_profile.MyProfileAlbumsActivity;
import com.torvarel.kisskiss.photos.PhotoAdapter;
import com.torvarel.kisskiss.services.PhotoService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Фрагмент редактирования своего профиля
 */
public class MyProfileEditFragment extends Fragment implements PhotoAdapter.Listener{
    private ProfileModel profile;
    private PhotoAdapter photoAdapter = null;
    private LinearLayoutManager layoutManager = null;
    /**
     * List shared with the adapter and refilled in place, so the adapter keeps seeing the same
     * instance.
     */
    private List<PhotoModel> extraPhotos;
    private RecyclerView recyclerView = null;
    private DeletePhotoReceiver deletePhotoReceiver;
    /**
     * The -2 "no selection" state; setSwapMode and onPhotoSelected move it to -1 or a strip
     * position and back.
     */
    private int selectedPosition = -2;
    private LoadingDialog progressDialog;
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param profile Current user
     * @return A new instance of fragment MyProfileEditFragment.
     */
    public static MyProfileEditFragment newInstance(ProfileModel profile) {
        MyProfileEditFragment fragment = new MyProfileEditFragment();
        Bundle args = new Bundle();
        args.putParcelable("arg_my_profile", profile);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments profile stays null, and onCreateView dereferences it.
            profile = getArguments().getParcelable("arg_my_profile");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_profile_edit, container, false);
        TextView textView = (TextView) view.findViewById(R.id.name);
        if (null != textView)
            textView.setText(profile.getName());

        textView = (TextView) view.findViewById(R.id.age);
        if (null != textView)
            textView.setText(String.format(Locale.getDefault(), "%d", profile.getAge()));

        View photoSection = view.findViewById(R.id.profile_image_section);
        loadProfileImage(view, profile.getProfilePhoto());
        // Adding click listener on profile image
        photoSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onProfileImageClicked(v);
            }
        });

        EditText summary = (EditText) view.findViewById(R.id.description);
        if (null != summary)
            summary.setText(profile.getSummary());

        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);

        extraPhotos = new ArrayList<>();
        // With four photos the strip gets list indices 1, 2 and 3 at positions 0, 1 and 2.
        if (profile.getPhotos() != null && profile.getPhotos().size() > 1) {
            for (int i = 1; i < profile.getPhotos().size(); i++)
                extraPhotos.add(profile.getPhotos().get(i));
        }

        photoAdapter = new PhotoAdapter(getActivity(), extraPhotos, this);
        recyclerView = (RecyclerView) view.findViewById(R.id.photo_recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(photoAdapter);

        progressDialog = new LoadingDialog(getActivity());

        // The handler binds result delivery to the main thread, so onReceiveResult may touch
        // views.
        deletePhotoReceiver = new DeletePhotoReceiver(new Handler());

        return view;
    }

    public void loadProfileImage(View view, String photoUrl) {
        ImageView profileImage = (ImageView) view.findViewById(R.id.profileImage);
        if (null != profileImage) {
            // A null or empty URL leaves the current image in place instead of showing the
            // placeholder.
            if ((photoUrl != null) && (!photoUrl.isEmpty())) {
                com.squareup.picasso.Picasso.with(getActivity()).load(photoUrl).placeholder(R.drawable.placeholder_user_photo_female).error(R.drawable.notfound).into(profileImage);
            }
        }


    }

    /**
     * Reloads the main image and the strip from the application's profile.
     */
    public void refreshProfile() {
        // Reads from the application's profile, not from the copy passed in the arguments.
        loadProfileImage(getView(), ((FlirtApplication) getActivity().getApplication()).getProfile().getProfilePhoto());
        refreshPhotos();
    }

    public void refreshPhotos() {
        FlirtApplication app = (FlirtApplication) getActivity().getApplication();
        if (app != null) {
            // This local profile hides the field; the field keeps its own photo order and is not
            // updated here.
            ProfileModel profile = app.getProfile();

            extraPhotos.clear();
            List<PhotoModel> allPhotos = profile.getPhotos();
            if (allPhotos != null && allPhotos.size() > 1)
                for (int i = 1; i < allPhotos.size(); i++)
                    extraPhotos.add(allPhotos.get(i));

            photoAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        deletePhotoReceiver.setFragment(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        deletePhotoReceiver.setFragment(null);
    }

    // Photo listener interface implementation
    @Override
    public void onAddPhotoClicked() {

        // Clears any strip selection with setSelection(..., true), the same call used for
        // unselection in onPhotoSelected, before leaving for the albums screen.
        if (selectedPosition >= 0)
            photoAdapter.setSelection(selectedPosition, true);
        selectedPosition = -2;
        setSwapMode(false);
        // Open Album page
        Intent intent = new Intent(getActivity(), MyProfileAlbumsActivity.class);
        // Started through the activity with request code 1, so the result goes to the activity's
        // onActivityResult, not this fragment's.
        getActivity().startActivityForResult(intent, 1);
    }

    @Override
    public void onPhotoRemoved(int position, PhotoModel photo) {
        // Shown until onPhotoDeleteResult dismisses it.
        if (progressDialog != null)
            progressDialog.show();


        if (selectedPosition >= 0)
            photoAdapter.setSelection(selectedPosition, true);
        selectedPosition = -2;
        setSwapMode(false);

        Intent intent = new Intent(getActivity(), PhotoService.class);
        intent.setAction("action_delete_photo");
        intent.putExtra("receiver_tag", deletePhotoReceiver);
        intent.putExtra("param_photo_id", photo.getId());
        getActivity().startService(intent);
    }

    @Override
    public void onPhotoSelected(int position, PhotoModel photo) {
        // First tap: -1 turns on swap mode, any other position highlights that strip item.
        if (selectedPosition == -2) {
            selectedPosition = position;
            if (selectedPosition == -1)
                setSwapMode(true);
            else
                photoAdapter.setSelection(position, false);
        } else {
            int prevPos = selectedPosition;
            selectedPosition = -2;
            // Tapping the same item twice cancels the selection.
            if (prevPos == position) { // Unselection by user touch
                if (position == -1)
                    setSwapMode(false);
                else
                    photoAdapter.setSelection(position, true);
            } else {
                // Main image first, strip second: the tapped photo becomes the main image and the
                // old main photo takes its strip slot.
                if (prevPos == -1) { // Target to Album
                    setSwapMode(false);
                    loadProfileImage(getView(), photo.getSource());
                    photoAdapter.replacePhoto(profile.getPhotos().get(0), position);
                } else if (position == -1) { // Album to Target
                    // Strip first, main image second: the photo at list index prevPos + 1 becomes
                    // the main image and the old main photo replaces it in the strip.
                    PhotoModel photoModel = profile.getPhotos().get(prevPos + 1);

                    loadProfileImage(getView(), photoModel.getSource());
                    photoAdapter.replacePhoto(profile.getPhotos().get(0), prevPos);
                    photoAdapter.setSelection(prevPos, true);
                } else { // Album to Album
                    // Two strip items: the adapter moves its items, and the list swap below
                    // mirrors that.
                    photoAdapter.onItemMoved(position, prevPos);
                }

                // Keeps the local list in step with the screen; main image then strip position 2
                // swaps list indices 0 and 3.
                swapPhotos(position + 1, prevPos + 1);
                // Sends the second-tapped photo's id with the list index of the first selection;
                // for main then strip 2 that is index 0.
                sendSwapRequest(photo.getId(), prevPos + 1);
            }
        }
    }

    private void swapPhotos(int pos1, int pos2) {
        // Swaps in place in the profile's own list, which later swaps and the -1 branches read.
        List<PhotoModel> photos = profile.getPhotos();
        PhotoModel photo = photos.get(pos1);
        photos.set(pos1, photos.get(pos2));
        photos.set(pos2, photo);
    }

    private void sendSwapRequest(int photoId, int position) {
        Intent intent = new Intent(getActivity(), PhotoService.class);
        intent.setAction("action_swap_photos");
        intent.putExtra("param_photo_id", photoId);
        intent.putExtra("param_photo_order", position);
        getActivity().startService(intent);
    }

    private void onProfileImageClicked(View v) {
        onPhotoSelected(-1, profile == null || profile.getPhotos() == null || profile.getPhotos().size() < 1 ? null : profile.getPhotos().get(0));
    }

    /**
     * Changes appearance of target photo
     *
     * @param enable
     */
    private void setSwapMode(boolean enable) {
        // Without a view nothing changes, including selectedPosition.
        View view = getView();
        if (view != null) {
            ImageView profileImage = (ImageView) view.findViewById(R.id.profileImage);
            ImageView profileImageSwap = (ImageView) view.findViewById(R.id.profile_image_photo_swap);
            if (enable) {
                profileImageSwap.setVisibility(View.VISIBLE);
                // Darkens the main image with black at alpha 128 of 255 to mark it as the swap
                // source.
                profileImage.setColorFilter(Color.argb(128, 0, 0, 0));
                selectedPosition = -1;
            } else {
                profileImageSwap.setVisibility(View.GONE);
                profileImage.clearColorFilter();
                selectedPosition = -2;
            }
        }
    }

    /**
     * Result receiver callback from photo service (service call result)
     *
     * @param resultCode
     */
    private void onPhotoDeleteResult(int resultCode) {
        if (progressDialog != null)
            progressDialog.dismiss();

        // Result code 1 is treated as success and reloads the strip from the application's
        // profile.
        if (resultCode == 1)
            refreshPhotos();
    }


    private class DeletePhotoReceiver extends ResultReceiver {
        MyProfileEditFragment fragment;

        private DeletePhotoReceiver(Handler handler) {
            super(handler);
        }

        private void setFragment(MyProfileEditFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // Results arriving while the fragment is paused (reference cleared) or not visible are
            // dropped.
            if (fragment != null && fragment.isVisible()) {
                onPhotoDeleteResult(resultCode);
            }
        }
    }

    public String getDescription() {
        View view = getView();
        // Returns null when the view is gone or has no description field.
        if (view != null) {
            EditText summary = (EditText) view.findViewById(R.id.description);
            if (summary != null)
                return summary.getText().toString();
            else
                return null;
        } else
            return null;
    }

    public Gender getGender() {
        // Comes from the profile passed in the arguments.
        return profile.getGender();
    }
}
