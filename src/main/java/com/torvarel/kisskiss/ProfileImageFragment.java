/*
 * Shows a single profile photo in a pager page; its URL comes in through newInstance's arguments
 * and is read back in onCreate. onCreateView loads the URL into the image view.
 */
package com.torvarel.kisskiss;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class ProfileImageFragment extends Fragment {

    private static final String IMAGE_URL = "image_url";

    private String imageUrl;

    public static ProfileImageFragment newInstance(String imageUrl) {
        ProfileImageFragment fragment = new ProfileImageFragment();
        Bundle args = new Bundle();
        args.putString(IMAGE_URL, imageUrl);
        fragment.setArguments(args);
        return fragment;
    }

    public ProfileImageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            imageUrl = getArguments().getString(IMAGE_URL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_image, container, false);
        ImageView photoView = (ImageView) view.findViewById(R.id.personImage);
        if (photoView != null) {
            // A null or empty URL shows the placeholder with no network load; otherwise Picasso
            // shows the placeholder while loading and the notfound image if the load fails.
            if (TextUtils.isEmpty(imageUrl)) {
                photoView.setImageResource(R.drawable.placeholder_user_photo_female);
            }
            else {
                Picasso.with(getActivity())
                    .load(imageUrl)
                    .placeholder(R.drawable.placeholder_user_photo_female)
                    .error(R.drawable.notfound)
                    .into(photoView);
            }
        }

        return view;
    }
}
