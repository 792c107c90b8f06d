package com.torvarel.kisskiss;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.torvarel.kisskiss.models.MatchModel;

/**
 * This fragment is shown on the screen when a new match occurs.
 * When the screen is shown the name of the match and the photos of the user and the match are displayed.
 * Two buttons are available: one to continue searching and another one to open a chat with the new match
 */
public class MatchFragment extends Fragment {

    // we need to get this interface implementation from the parent activity
    public interface MatchActionListener{
        public void onChatClicked();
        public void onContinueSearchClicked();
    }
    private MatchActionListener listener=null;
    private MatchModel match;


    /**
     * Stores the match in the arguments bundle so the fragment can be recreated by the system with
     * the same data. onCreate reads it back under the same key.
     */
    public static MatchFragment newInstance(MatchModel match) {
        MatchFragment fragment = new MatchFragment();
        Bundle args = new Bundle();
        args.putParcelable("arg_match_model", match);
        fragment.setArguments(args);
        return fragment;
    }

    public MatchFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments, match stays null. The view-building steps in onCreateView read
            // match, so create this fragment through newInstance.
            match = getArguments().getParcelable("arg_match_model");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_match, container, false);
        // Every step looks up children of v, so they must all run on the inflated view before it
        // is returned.
        applyHeaderFont(v);
        bindHeaderText(v);
        loadPhotos(v);
        setButtonListeners(v);
        return v;
    }

    /**
     * If this Fragment is going to be attached to an activity we need that this activity implement the
     * interface MatchActionListener
     * @param context The context to which this Fragment will be attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity activity = getActivity();
        if (null == activity)
            return;
        // The listener is only set when the host activity implements MatchActionListener.
        // Otherwise it stays null.
        if (activity instanceof MatchActionListener){
            listener = (MatchActionListener)activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference so the fragment does not hold on to the activity after
        // detaching.
        listener = null;
    }

    /**
     * The header contains a fancy font. This function applies it
     * @param v The View containing the elements to be filled
     */
    private void applyHeaderFont(View v){
        // The asset path must match the font file name exactly, including the space.
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Apple Chancery.ttf");
        ((TextView)(v.findViewById(R.id.myp_myp))).setTypeface(tf);
    }

    /**
     * Sets the match user name on the fancy header
     * @param v The View containing the elements to be filled
     */
    private void bindHeaderText(View v){
        TextView tv = (TextView)v.findViewById(R.id.like_each_other);
        // The string resource is a format string that takes the match's user name as its single
        // argument.
        tv.setText(String.format(getString(R.string.like_each_other), match.getUserName()));
    }

    /**
     * Loads the photos for the match and the current user
     * @param v The view containing the elements to be filled.
     */
    private void loadPhotos(View v){
        ImageView iv = (ImageView)v.findViewById(R.id.personImage);
        String url = ((FlirtApplication)getActivity().getApplication()).getProfile().getProfilePhoto();
        // A null or empty URL shows the placeholder directly, without starting a Picasso request.
        if (url==null || TextUtils.isEmpty(url)) {
            iv.setImageResource(R.drawable.placeholder_user_photo_female);
        }else{
            // Picasso's centerCrop needs a target size, so resize(100, 100) must come before it.
            Picasso.with(getActivity()).load(url).resize(100, 100).centerCrop().placeholder(R.drawable.placeholder_user_photo_female).error(R.drawable.notfound).into(iv);
        }
        iv = (ImageView)v.findViewById(R.id.matchImage);
        url = match.getPhotoUrl();
        if (url==null || TextUtils.isEmpty(url)) {
            iv.setImageResource(R.drawable.placeholder_user_photo_female);
        }else{
            Picasso.with(getActivity()).load(url).resize(100, 100).centerCrop().placeholder(R.drawable.placeholder_user_photo_female).error(R.drawable.notfound).into(iv);
        }
    }

    /**
     * Sets the event listeners on the two fragment's buttons
     * @param v The view holding the buttons
     */
    private void setButtonListeners(View v){
        Button b = (Button)v.findViewById(R.id.chat);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks go straight to the listener set in onAttach, so the host must implement
                // MatchActionListener.
                listener.onChatClicked();
            }
        });
        b = (Button)v.findViewById(R.id.continue_search);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onContinueSearchClicked();
            }
        });
    }
}
