/*
 * Shows one profile: name, age and summary in a header, a photo pager, and like and dislike
 * buttons that are hidden when showing the user's own profile. A like, dislike or report is handed
 * back to the target fragment as an "arg_like" extra through onActivityResult, and then
 * MainActivity closes the profile. Arguments are read in onCreate, and onCreateView builds the
 * pager from extraPhotos. onActivityCreated fills the header once getView() exists, and onResume
 * refills the pager's list.
 */
package com.torvarel.kisskiss;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torvarel.kisskiss.models.PhotoModel;
import com.torvarel.kisskiss.models.ProfileModel;
import com.torvarel.kisskiss.my_profile.MyProfileActivity;
import com.torvarel.kisskiss.session.AnalyticsHelper;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class ProfileFragment extends Fragment implements RefreshListener {

    private static final String ARG_PROFILE = "profileModel";
    private static final String ARG_MYPROFILE = "showMyProfile";

    private ProfileModel profile;
    private boolean showMyProfile;
    private PhotoPagerAdapter photoAdapter;
    private List<PhotoModel> extraPhotos;

    public ProfileFragment() {
    }

    /**
     * myProfile true hides like and dislike and selects the "profile" menu instead of
     * "profile_view".
     */
    public static ProfileFragment newInstance(ProfileModel profile, boolean myProfile) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PROFILE, profile);
        args.putBoolean(ARG_MYPROFILE, myProfile);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            profile = getArguments().getParcelable(ARG_PROFILE);
            showMyProfile = getArguments().getBoolean(ARG_MYPROFILE);
        }

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_view, container, false);

        getActivity().setTitle(getString(R.string.profile));

        MainActivity mainActivity = (MainActivity)getActivity();
        mainActivity.setTopLevel(false);

        ImageButton btnLike = (ImageButton) view.findViewById(R.id.like_btn);
        if (btnLike != null) {
            if (showMyProfile) {
                btnLike.setVisibility(View.GONE);
            } else {
                btnLike.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishWithResult(true);
                    }
                });
            }
        }

        ImageButton btnDislike = (ImageButton) view.findViewById(R.id.dislike_btn);
        if (btnDislike != null) {
            if (showMyProfile) {
                btnDislike.setVisibility(View.GONE);
            } else {
                btnDislike.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishWithResult(false);
                    }
                });
            }
        }

        // Slide show with ( 1 -> end) elements of profile.getPhotos()
        extraPhotos = new ArrayList<>();
        // Pages start at the second photo: 4 photos give pages for indices 1 to 3, and 1 photo
        // gives an empty pager.
        if (profile.getPhotos() != null && profile.getPhotos().size() > 1) {
            for (int i = 1; i < profile.getPhotos().size(); i++) {
                extraPhotos.add(profile.getPhotos().get(i));
            }
        }
        setupPager(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (photoAdapter != null && profile.getPhotos() != null) {
            // extraPhotos is the same list the adapter holds, so refilling it and calling
            // notifyDataSetChanged changes the pages. It is refilled with every photo, including
            // index 0, so 4 photos give 4 pages, and the pager jumps to the first page.
            extraPhotos.clear();
            for (int i = 0; i < profile.getPhotos().size(); i++) {
                extraPhotos.add(profile.getPhotos().get(i));
            }
            photoAdapter.notifyDataSetChanged();
            View view = getView();
            if (view != null) {
                ViewPager mPager = (ViewPager) view.findViewById(R.id.pager);
                if (mPager != null) {
                    mPager.setCurrentItem(0);
                }
            }
        }
        MainActivity activity = (MainActivity)getActivity();
        activity.onProfileResumed();

        if (showMyProfile) {
            AnalyticsHelper.trackScreen(getActivity(), "My Profile");
        }
        else {
            AnalyticsHelper.trackScreen(getActivity(), "User Profile");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The header is filled here because setTextById needs getView(), which exists only after
        // onCreateView.
        populateHeader();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (showMyProfile) {
            inflater.inflate(R.menu.profile, menu);
        }
        else {
            inflater.inflate(R.menu.profile_view, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_profile_edit: {
                Intent intent = new Intent(getActivity(), MyProfileActivity.class);
                getActivity().startActivity(intent);
                break;
            }
            case R.id.action_report_user: {
                blockUser();
                break;
            }
            default:
                // Unhandled items fall through to the superclass, whose result is returned.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void blockUser() {
        MainActivity mainActivity = (MainActivity) getActivity();
        // Reporting ends as a dislike, so the reported user's card is swiped away on return.
        mainActivity.reportUser(profile.getId());
        finishWithResult(false);
    }

    private void finishWithResult(boolean like) {
        Fragment targetFragment = getTargetFragment();
        if (targetFragment != null) {
            Intent intent = new Intent();
            intent.putExtra("arg_like", like);
            // The receiver reads only the "arg_like" extra, so both codes are 0. Without a target
            // fragment nothing is sent and the profile is not closed here.
            targetFragment.onActivityResult(0, 0, intent);

            MainActivity mainActivity = (MainActivity)getActivity();
            mainActivity.closeProfile();
        }
    }

    private void populateHeader() {
        if (profile != null) {
            setTextById(R.id.nameAge, String.format("%s (%d)", profile.getName(), profile.getAge()));
            setTextById(R.id.about, profile.getSummary());
        }
    }

    private void setTextById(int textViewId, String text) {
        // A null text leaves the view's current text unchanged.
        if (text != null) {
            View view = getView();
            if (view != null) {
                TextView textView = (TextView) view.findViewById(textViewId);
                if (textView != null) {
                    textView.setText(text);
                }
            }
        }
    }

    @Override
    public void onRefresh() {

    }

    private void setupPager(View rootView) {
        if (extraPhotos != null) {
            photoAdapter = new PhotoPagerAdapter(getChildFragmentManager(), extraPhotos);

            ViewPager mPager = (ViewPager) rootView.findViewById(R.id.pager);
            if (mPager != null) {
                mPager.setAdapter(photoAdapter);
                CirclePageIndicator mIndicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);
                if (mIndicator != null) {
                    mIndicator.setViewPager(mPager);
                    mIndicator.setSnap(true);
                }
            }
        }
    }


}
